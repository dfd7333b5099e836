/*
 * Lazy-list item that wraps WorkspaceProfileCardContent in a ProfileCard, passing through the same
 * section, selected fields, model and error states, and building a new content object on each
 * composition.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class WorkspaceProfileCardItem(
    private val section: String,
    private val selected: List<JSONObject>,
    private val model: NativeModel,
    private val invalidField: MutableState<String>,
    private val formError: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProfileCard {
            // The content's invoke compiles only with a ColumnScope receiver, so this call relies
            // on ProfileCard's lambda supplying one.
            with(WorkspaceProfileCardContent(section, selected, model, invalidField, formError)) {
                invoke()
            }
        }
    }
}
