/*
 * Renders one grid cell holding a heading and the swatches, four per row, with each row split
 * evenly by weight. Clicking a swatch passes onSelect, onClose and that wallpaper to
 * applyWallpaper, and the swatch equal to current is drawn as active.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ChatWallpaperSectionItem(
    private val swatches: List<ChatWallpaper>,
    private val current: ChatWallpaper,
    private val onSelect: (ChatWallpaper) -> Unit,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The heading role in semantics lets accessibility services jump to this title.
            Text(
                text = "Цвета",
                modifier = Modifier.padding(top = 5.dp).semantics { heading() },
                style = MaterialTheme.typography.titleSmall,
            )
            // chunked(4) gives rows of at most four, so ten swatches become rows of 4, 4 and 2.
            swatches.chunked(4).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
                ) {
                    // Every swatch has weight 1, so in a final row of 2 each swatch takes half the
                    // width, not a quarter.
                    row.forEach { wallpaper ->
                        WallpaperSwatch(
                            wallpaper = wallpaper,
                            active = wallpaper == current,
                            modifier = Modifier.weight(1f),
                            onClick = { applyWallpaper(onSelect, onClose, wallpaper) },
                        )
                    }
                }
            }
        }
    }
}
