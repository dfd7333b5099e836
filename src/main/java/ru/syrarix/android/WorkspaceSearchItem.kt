/*
 * Lazy-list item that renders a compact search field bound to the form's query value. Its label
 * comes from the query field descriptor, or a fixed Russian placeholder when no descriptor has
 * that key.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import org.json.JSONObject

internal class WorkspaceSearchItem(
    private val model: NativeModel,
    private val fields: List<JSONObject>,
    private val action: JSONObject
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val focusManager = LocalFocusManager.current
        // Read once per composition and used both as the field's flag and as the guard on
        // submission.
        val searchBusy = model.working || model.loading
        // Each edit is cut with take(80) before it reaches the model, so a pasted 100-character
        // string stores only its first 80 characters.
        CompactSearchField(
            text(model.form, "query"),
            { value -> model.edit("query", value.take(80)) },
            fields.firstOrNull { field -> text(field, "key") == "query" }?.let { field ->
                text(field, "label")
            } ?: "Поиск по имени",
            Modifier,
            false,
            !searchBusy,
            {
                // Searching is ignored while the model is busy
                if (!searchBusy) {
                    // Focus is cleared before the action runs.
                    focusManager.clearFocus()
                    model.action(action)
                }
            }
        )
    }
}
