/*
 * Places the personal settings rows inside a titled SettingsGroup and passes enabled and model on
 * unchanged.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PersonalSettingsGroup(enabled: Boolean, model: NativeModel) {
    SettingsGroup("Личные настройки") { PersonalSettingsContent(enabled, model) }
}
