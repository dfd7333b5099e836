/*
 * Renders the "label" entry of an action JSON object as button text inside a row.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.ActionButtonLabel(action: JSONObject) {
    Text(text(action, "label"))
}
