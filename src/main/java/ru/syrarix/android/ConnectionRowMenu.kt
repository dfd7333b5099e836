/*
 * Supplies one dropdown menu item that closes the shared open flag and hands the unfollow action
 * JSON, with a confirmation label added, to the caller's handler.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class ConnectionRowMenu(private val menuOpen: MutableState<Boolean>, private val onAction: (JSONObject) -> Unit, private val unfollow: JSONObject, private val title: String, private val enabled: Boolean) {
    @Composable operator fun invoke(scope: ColumnScope) {
        // Closes the menu and passes a copy of the unfollow action with a confirmation label
        val onClick = remember(menuOpen, onAction, unfollow, title) { { menuOpen.value = false; val label = copyJson(unfollow).put("label", "Отписаться от «" + title + "»?"); onAction(label) } }
        // The text takes the theme's error colour, and enabled only gates this item.
        DropdownMenuItem(onClick = onClick, text = { Text("Отписаться…", color = MaterialTheme.colorScheme.error) }, enabled = enabled)
    }
}
