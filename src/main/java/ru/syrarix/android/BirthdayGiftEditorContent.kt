/*
 * Renders the birthday day-and-month section of a gift editor as a Compose column fragment. Each
 * picker writes its choice straight to the model under "birth_day" or "birth_month"; the class
 * only reads the current values passed in and keeps no state of its own. A new month can also
 * clear a day that no longer fits. A clear button and a removal hint appear depending on `empty`
 * and `hadBirthday`.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class BirthdayGiftEditorContent(
    private val empty: Boolean,
    private val model: NativeModel,
    private val enabled: Boolean,
    private val hadBirthday: Boolean,
    private val day: String,
    private val days: List<JSONObject>,
    private val month: String,
    private val months: List<JSONObject>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("День и месяц рождения", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GiftDateField("День", day, days, 5, enabled, Modifier.weight(1f)) {
                model.edit("birth_day", it)
            }
            // `day` is the value captured when this object was built, so the check compares the
            // old day against the new month. For example, a day of "31" is cleared if
            // `daysInGiftMonth` returns 30 for the chosen month. A blank or non-numeric day
            // becomes 0, so it is never cleared here.
            GiftDateField("Месяц", month, months, 2, enabled, Modifier.weight(1.35f)) {
                model.edit("birth_month", it)
                // Reset the day when it does not exist in the newly chosen month
                if ((day.toIntOrNull() ?: 0) > daysInGiftMonth(it)) model.edit("birth_day", "")
            }
        }
        // Clearing takes two separate edits, day first and then month, and the button is shown
        // only while some date is set.
        if (!empty) {
            TextButton({ model.edit("birth_day", ""); model.edit("birth_month", "") }, enabled = enabled) { Text("Очистить дату") }
        }
        // Shown only when the date is now empty but one was set before.
        if (empty && hadBirthday) Text("Дата будет удалена после сохранения.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
