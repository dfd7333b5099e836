/*
 * Shows one tappable settings entry for this device's push, sound and vibration choices; tapping
 * only calls the supplied callback.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class PushAlertsGroupContent(
    private val onDeviceAlerts: () -> Unit,
) {
    @Composable
    fun ColumnScope.invoke() {
        SettingsItem(
            "Push-уведомления и звук",
            "Выберите события, звук и вибрацию на этом устройстве.",
            action = onDeviceAlerts,
        )
    }
}
