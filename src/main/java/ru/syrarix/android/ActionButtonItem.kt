/*
 * Shows one JSON action from a lazy list as an outlined button labelled from its "label" field;
 * clicking sends that action to the model.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

class ActionButtonItem(
  private val items: List<*>,
  private val model: NativeModel,
  private val enabled: Boolean,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ): Unit {
    // Throws ClassCastException if the element at index is not a JSONObject.
    val action = items[index] as JSONObject
    OutlinedButton(
      onClick = { model.action(action) },
      enabled = enabled
    ) {
      Text(text(action, "label"))
    }
  }
}
