package ru.syrarix.android

import androidx.compose.runtime.Composable

private class NotificationsItemContent(
    private val unreadCount: Int,
    private val alertStatus: DeviceAlerts.Readiness,
    private val deliveryEnabled: Boolean,
    private val onDeviceAlerts: () -> Unit,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    @Composable override fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) = ScreenHeading("Уведомления", if (unreadCount > 0) "Непрочитанных: $unreadCount" else "Непрочитанных нет") {
        NotificationDeliveryButton(alertStatus, deliveryEnabled, onDeviceAlerts)
    }
}
