/*
 * Renders an action's "label" text inside a row, such as a button's content slot.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

@Composable
internal fun RowScope.ActionLabel(action: JSONObject) {
    Text(action.text("label"))
}
