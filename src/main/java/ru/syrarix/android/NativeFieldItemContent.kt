/*
 * Renders one option of a choice list from the JSON item at the given index, marking it selected
 * when its id is in ids. The class is itself a composable (LazyItemScope, Int) function, so it can
 * serve as item content of a lazy list. Taps go to a remembered NativeFieldChooseAction built from
 * the field's type, model, key and selection. For "multi" fields the row is toggleable, otherwise
 * selectable.
 */
package ru.syrarix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// One option row of a choice field: checkbox for "multi", radio-style check otherwise.
class NativeFieldItemContent(
    private val items: List<JSONObject>,
    private val ids: List<String>,
    private val type: String,
    private val model: NativeModel,
    private val key: String,
    private val reload: Boolean,
    private val openedDelegate: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val id = item.text("id")
        val selected = id in ids
        // The action is rebuilt only when a listed key changes, so recompositions with the same
        // selection reuse one instance.
        val choose = remember(type, model, key, selected, ids, id, reload) { NativeFieldChooseAction(type, model, key, selected, ids, id, reload, openedDelegate) }
        // toggleable expects a Boolean callback, hence the wrapper, remembered per action. Each
        // branch gives the row the matching accessibility role.
        val selection = if (type == "multi") Modifier.toggleable(selected, role = Role.Checkbox, onValueChange = remember(choose) { NativeFieldInteraction(choose) }) else Modifier.selectable(selected, role = Role.RadioButton, onClick = choose)
        val background = if (selected) MaterialTheme.colorScheme.primaryContainer else appMenuColor()
        // Clip comes before background so the fill is rounded. Selection comes before padding so
        // the tap area and ripple cover the whole row.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 49.dp).clip(RoundedCornerShape(12.dp))
                .background(background)
                .then(selection)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (key == "car_mark") BrandLogo(id, item.text("label"))
            VehicleColorSwatch(item.text("color_hex"))
            Text(item.text("label"), Modifier.weight(1f))
            // The checkbox gets no click handler, so taps reach only the row modifier and are not
            // handled twice.
            if (type == "multi") Checkbox(selected, null) else SelectionCheck(selected)
        }
    }
}
