/*
 * Draws one gender choice as a full-width row that behaves like a radio button. Tapping it stores
 * this option's `id` under "gift_gender" through the model. Whether it is checked comes from the
 * caller, so the row reflects that model state and keeps none itself.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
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
import org.json.JSONObject

internal class GenderOptionContent(
    private val selected: Boolean,
    private val enabled: Boolean,
    private val model: NativeModel,
    private val id: String,
    private val option: JSONObject,
) {
    @Composable
    fun Content() {
        // `selectable` comes before `padding`, so the padded area is part of the tap target too.
        // The 48dp minimum height keeps the row tall enough to tap.
        val modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected, enabled, Role.RadioButton) { model.edit("gift_gender", id) }
            .padding(horizontal = 12.dp, vertical = 6.dp)
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The label takes the remaining width, which pushes the check mark to the row's end.
            Text(text(option, "label"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            SelectionCheck(selected, enabled)
        }
    }
}
