/*
 * Shows an alert-readiness row with three parts: the current readiness label, a button that opens
 * the notifications settings page, and a close button that hides the hint. The label is read from
 * alertStatus.value while the row is drawn, so the row redraws whenever that state changes. The
 * settings button only writes settingsPage. Hiding the hint is done entirely by dismissAlertHint,
 * which gets the preferences and both alert states.
 */
package ru.syrarix.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Alert readiness hint: shows the current readiness label, a shortcut to the
 * notification settings page and a dismiss action.
 */
internal class NativeAppAlertRow(
    private val settingsPage: MutableState<AppSettingsPage?>,
    private val dismissedAlertStatus: MutableState<String?>,
    private val settings: SharedPreferences,
    private val alertStatus: MutableState<DeviceAlerts.Readiness>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the start side is padded by 14 dp, so the close button sits right at the end edge.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take all the width the two buttons leave over, which
            // pushes both buttons to the end of the row.
            Text(
                text = alertStatus.value.label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // This only sets settingsPage to Notifications. Whatever watches settingsPage decides
            // what is shown next.
            TextButton(
                onClick = { settingsPage.value = AppSettingsPage.Notifications },
                content = { Text("Настроить") },
            )
            // The settings and both alert states go straight to dismissAlertHint, so this row
            // keeps no dismissal state of its own.
            IconButton(
                onClick = {
                    dismissAlertHint(
                        settings,
                        alertStatus,
                        dismissedAlertStatus,
                    )
                },
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Скрыть",
                    )
                },
            )
        }
    }
}
