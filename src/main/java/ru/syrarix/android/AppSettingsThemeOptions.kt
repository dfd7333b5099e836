/*
 * Renders a radio-style list of the three theme keys and reports a tap through setTheme. No
 * selection state is held here. The row whose key equals theme is marked, so the mark moves only
 * after the caller recomposes with the new key. themeLabel, also used by the primary settings row,
 * turns a key into its label.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

internal class AppSettingsThemeOptions(
    private val theme: String,
    private val setTheme: (String) -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Dividers go only between rows: index 0 gets none, so three rows get two dividers.
        listOf("system", "light", "dark").forEachIndexed { index, value ->
            if (index > 0) SettingsDivider()
            // A theme outside these three keys matches no row, so nothing is marked here, although
            // themeLabel shows it as light.
            val selected = theme == value
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(selected = selected, role = Role.RadioButton) {
                        // Tapping the row that is already selected still calls setTheme with the
                        // same key.
                        setTheme(value)
                    }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the label take the remaining width, which pushes the check mark
                // to the row's end.
                Text(value.themeLabel(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                SelectionCheck(selected)
            }
        }
    }
}

/** The label of a stored theme key; any key but "system" and "dark" reads as light, as MainActivity applies it. */
fun String.themeLabel(): String = when (this) {
    "system" -> "Как в системе"
    "dark" -> "Тёмная"
    else -> "Светлая"
}
