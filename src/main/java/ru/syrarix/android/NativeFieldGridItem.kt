/*
 * Draws one selectable grid cell for a JSON option, showing its art, a centered label and a check
 * mark. The cell is tinted with the primary container color when the option's id is among the
 * chosen ids. Each call reads the item at the given index and derives its id and label. It then
 * passes clicks to a NativeFieldEditAction built from the model, field key, id, reload flag and
 * the shared opened state.
 */
package ru.syrarix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class NativeFieldGridItem(
  private val items: List<*>,
  private val ids: List<String>,
  private val model: NativeModel,
  private val key: String,
  private val reload: Boolean,
  private val openedState: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, index: Int) {
    // The items list is untyped, so every element must be a JSONObject; any other element makes
    // this cast throw.
    val item = items[index] as JSONObject
    val id = item.text("id")
    val label = item.text("label")
    // A cell is selected only when its exact id appears in ids; duplicate entries in ids change
    // nothing.
    val chosen = id in ids
    val cellShape = RoundedCornerShape(14.dp)
    val container =
      if (chosen) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    // Remembered per model, key, id and reload, so recomposition reuses one action. openedState is
    // not among the keys, so the cached action keeps the state object it was first built with.
    val valueClick =
      remember(model, key, id, reload) {
        NativeFieldEditAction(model, key, id, reload, openedState)
      }
    Box(
      Modifier
        .clip(cellShape)
        .background(container)
        .selectable(selected = chosen, role = Role.RadioButton, onClick = valueClick),
      contentAlignment = Alignment.TopStart,
    ) {
      Column(
        Modifier
          .fillMaxWidth()
          .heightIn(min = 90.dp)
          .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The art is looked up by art_id, with id passed as the fallback.
        val artId = item.text("art_id", fallback = id)
        VehicleBodyArt(id = artId, name = label, modifier = Modifier.fillMaxWidth().height(50.dp))
        Text(label, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
      }
      // This is placed after the Column inside the Box, so the check overlays the top-end corner
      // and takes no layout space.
      SelectionCheck(chosen, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
    }
  }
}
