/*
 * Renders the help and about rows, each handing its page to the caller's open callback.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class AppSettingsSecondaryItems(
    private val open: (AppSettingsPage) -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        SettingsItem("Помощь", icon = R.drawable.kd_settings_help) {
            open(AppSettingsPage.Help)
        }
        SettingsDivider()
        // The version shown is a fixed literal here rather than a value read from the build.
        SettingsItem("О приложении", value = "0.3.100", icon = R.drawable.kd_settings_info) {
            open(AppSettingsPage.About)
        }
    }
}
