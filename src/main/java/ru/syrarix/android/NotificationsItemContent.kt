package ru.syrarix.android

import androidx.compose.runtime.Composable

internal class NotificationsItemContent(
    private val unreadCount: Int,
    private val alertStatus: DeviceAlerts.Readiness,
    private val deliveryEnabled: Boolean,
    private val onDeviceAlerts: () -> Unit,
) {
    @Composable operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) = ScreenHeading("Уведомления", if (unreadCount > 0) "Непрочитанных: $unreadCount" else "Непрочитанных нет") {
        NotificationDeliveryButton(alertStatus, deliveryEnabled, onDeviceAlerts)
    }
}
