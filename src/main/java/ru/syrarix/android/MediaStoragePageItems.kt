/*
 * Lists each cached-media category with its size between dividers; a tap only records the category
 * and opens the confirmation.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Разделённый список категорий с размерами и очисткой. */
@Composable
internal fun ColumnScope.MediaStoragePageItems(
    bytes: Long,
    sizes: MutableState<Map<CachedMedia, Long>>,
    busy: MutableState<Boolean>,
    context: Context,
    clearCategory: MutableState<CachedMedia?>,
    confirmClear: MutableState<Boolean>
) {
    CachedMedia.entries.forEachIndexed { index, media ->
        if (index > 0) SettingsDivider()
        // A category missing from the map counts as zero bytes, which also disables its row.
        val size = sizes.value[media] ?: 0L
        // Sizes show an ellipsis only while busy with a zero total.
        SettingsItem(
            title = media.label,
            value = when { busy.value && bytes == 0L -> "…"; else -> formatSize(context, size) },
            enabled = !busy.value && size > 0,
            onClick = { clearCategory.value = media; confirmClear.value = true }
        )
    }
}
