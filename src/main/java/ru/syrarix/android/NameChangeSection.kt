/*
 * Wraps the name-change content in a ProfileCard so it can be one item of a lazy list.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.NameChangeSection(
    field: JSONObject,
    model: NativeModel,
    actions: Map<String, JSONObject>,
    enabled: Boolean,
) {
    ProfileCard {
        NameChangeCardContent(field, model, actions, enabled)
    }
}
