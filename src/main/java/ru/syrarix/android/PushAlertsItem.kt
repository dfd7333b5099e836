/*
 * Adds one lazy list item: a titled phone group wrapping the push alerts entry.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.PushAlerts(onDeviceAlerts: () -> Unit) {
    item {
        SettingsGroup("На телефоне") {
            PushAlertsGroupContent(onDeviceAlerts).run { invoke() }
        }
    }
}
