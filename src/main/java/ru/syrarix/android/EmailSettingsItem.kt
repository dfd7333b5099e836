/*
 * Adds a single lazy list item for email settings, passing the preferences save action, which may
 * be null.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListScope
import org.json.JSONObject

internal fun LazyListScope.EmailSettingsItem(model: NativeModel, content: JSONObject, actions: Map<String, JSONObject?>, enabled: Boolean) {
    item { EmailSettings(model, content, actions["preferences.save"], enabled) }
}
