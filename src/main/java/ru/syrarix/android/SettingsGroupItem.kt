/*
 * Wraps a JSON item's lead text in a settings group titled by section.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Only the "delete" section gets the profile-consequences heading; every other section gets the
 * pre-confirmation heading.
 */
private class SettingsGroupItem(private val section: String, private val content: JSONObject) {
    @Composable
    fun LazyItemScope.Item() = SettingsGroup(if (section == "delete") "Что произойдёт с профилем" else "Перед подтверждением") { SettingsExplanation(content.text("lead")) }
}
