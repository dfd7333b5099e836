/*
 * Renders one settings row per automatic media kind with its current policy label, then a roaming
 * switch. Tapping a row writes that media's name into chooser. Flipping the switch saves the value
 * through MediaPreferences and then updates roaming.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun ColumnScope.AutomaticMediaContent(
    automatic: List<CachedMedia>,
    context: Context,
    policies: SnapshotStateMap<CachedMedia, AutoMedia>,
    chooser: MutableState<String?>,
    roaming: MutableState<Boolean>,
) {
    automatic.forEach { media ->
        SettingsItem(
            media.label, value = policies[media]?.label, onClick = remember(media) {
                {
                    chooser.value = media.name
                }
            })
        SettingsDivider()
    }
    val roam = roaming.value
    SettingsSwitch(
        "Загружать в роуминге",
        roam,
        remember(context) {
            { value: Boolean ->
                MediaPreferences.setRoaming(context, value)
                roaming.value = value
            }
        })
}
