/*
 * Renders a full-width text button in a lazy list; tapping it passes the deals JSON object to the
 * model's action.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

private class DealsButtonItem(
    private val model: NativeModel,
    private val deals: JSONObject,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on both model and deals, so a new click lambda is built only when either of them
        // changes.
        val onClick = remember(model, deals) { { model.action(deals) } }
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text("Смотреть выгодные предложения", color = Brand)
        }
    }
}
