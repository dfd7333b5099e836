/*
 * Renders items[index] as a ConnectionRow whose action callback forwards the row's key to
 * model.unlinkConnection.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class WorkspaceConnectionItem(
    private val items: List<JSONObject>,
    private val model: NativeModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items. The callback is remembered per model, so one lambda is
        // kept across recompositions until model changes.
        val item = items[index]
        // The row is disabled while the model is working or loading.
        ConnectionRow(
            item,
            enabled = !model.working && !model.loading,
            onAction = remember(model) {
                { key: String -> model.unlinkConnection(key) }
            },
        )
    }
}
