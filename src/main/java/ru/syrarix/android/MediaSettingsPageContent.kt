/*
 * Shows the media cache settings as three rows: retention, size limit and memory usage. The first
 * two rows only put a key string into chooser. The usage row reads occupied and passes taps to
 * onStorage.
 */
package ru.syrarix.android

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.MediaSettingsPageContent(
    onStorage: () -> Unit,
    config: MutableState<MediaCacheLimits>,
    busy: MutableState<Boolean>,
    chooser: MutableState<String?>,
    occupied: MutableLongState,
    context: Context,
) {
    SettingsItem(
        "Хранить медиа в кэше",
        value = retentionLabel(config.value.days),
        enabled = !busy.value && config.value.megabytes != 0, onClick = remember {
            {
                chooser.value = "retention"
            }
        })
    SettingsDivider()
    SettingsItem(
        "Лимит кэша",
        value = limitLabel(config.value.megabytes), enabled = !busy.value, onClick = remember {
            {
                chooser.value = "limit"
            }
        })
    SettingsDivider()
    val usage by occupied
    SettingsItem(
        "Использование памяти",
        value = usage.takeIf { it >= 0 }?.let { Formatter.formatShortFileSize(context, it) },
        onClick = onStorage
    )
}
