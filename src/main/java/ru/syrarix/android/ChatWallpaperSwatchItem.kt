/*
 * Renders one wallpaper swatch as a clickable grid cell, picked by index from items. A swatch
 * counts as selected when it equals current. A selected swatch gets a 2dp primary border and the
 * selected semantics flag. Clicking passes the callbacks and the wallpaper to applyWallpaper.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ChatWallpaperSwatchItem(
    private val items: List<ChatWallpaper>,
    private val current: ChatWallpaper,
    private val onSelect: (ChatWallpaper) -> Unit,
    private val onClose: () -> Unit,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val wallpaper = items[index]
        val selected = wallpaper == current
        Surface(
            onClick = { applyWallpaper(onSelect, onClose, wallpaper) },
            modifier = Modifier.semantics {
                // this. is required because the local selected shadows the semantics property.
                this.selected = selected
            },
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(
                if (selected) 2.dp else 1.dp,
                if (selected) colors.primary else colors.outlineVariant,
            ),
        ) {
            WallpaperSwatchContent(wallpaper, selected)
        }
    }
}
