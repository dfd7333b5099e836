/*
 * Renders the first settings group: notifications, media storage and appearance. Each row passes
 * its AppSettingsPage to the open callback, so the caller decides how to navigate.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class AppSettingsPrimaryItems(
    private val open: (AppSettingsPage) -> Unit,
    private val theme: String
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        SettingsItem("Уведомления и звук", "Сообщения, события и звуки Android", icon = R.drawable.kd_settings_bell) {
            open(AppSettingsPage.Notifications)
        }
        SettingsDivider()
        SettingsItem("Хранение и загрузка медиа", "Кэш, галерея и автозагрузка", icon = R.drawable.kd_settings_storage) {
            open(AppSettingsPage.Media)
        }
        SettingsDivider()
        // theme is the stored key, and themeLabel maps any key other than "system" or "dark" to
        // the light label, so the row never shows a raw key.
        SettingsItem("Оформление", value = theme.themeLabel(), icon = R.drawable.ic_dark_mode) {
            open(AppSettingsPage.Appearance)
        }
    }
}
