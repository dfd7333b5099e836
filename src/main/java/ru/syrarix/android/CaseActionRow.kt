/*
 * Draws a full-width row of outlined buttons, one for each action listed in the JSON, spread apart
 * with space between them. Each click navigates to the workspace cases destination and replaces
 * the current one, passing the action's data object serialized as params.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class CaseActionRow(
    private val content: JSONObject,
    private val model: NativeModel,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // All buttons share the one enabled flag. An action without a data object passes an empty
        // params string, because orEmpty turns the null result into "".
        rows(content, "actions").forEach { action ->
            OutlinedButton(
                onClick = {
                    val data = action.optJSONObject("data")?.toString().orEmpty()
                    model.navigate(Destination("workspace", "cases", params = data), replace = true)
                },
                enabled = enabled,
            ) { Text(text(action, "label")) }
        }
    }
}
