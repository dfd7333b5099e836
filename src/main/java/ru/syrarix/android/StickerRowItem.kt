/*
 * Draws one row of a sticker grid in a lazy list, chosen by index from a list of rows. Clicking a
 * cell stores its sticker in the shared preview state.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.StickerRowItem(
    index: Int,
    items: List<List<ChatSticker>>,
    colors: ColorScheme,
    preview: MutableState<ChatSticker?>
) {
    val row = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Remembered per sticker, so recomposition reuses the same click lambda.
        row.forEach { sticker ->
            val onStickerClick = remember(sticker) { { preview.value = sticker } }
            // Every cell and spacer has weight 1f, splitting the width into three equal slots, and
            // aspectRatio(1f) makes each cell square.
            Surface(
                onClick = onStickerClick,
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f),
                shape = MaterialTheme.shapes.medium,
                color = colors.surface,
                border = BorderStroke(1.dp, colors.outlineVariant)
            ) {
                // The returned function is called at once to draw the cell content.
                stickerPreviewItem(sticker)()
            }
        }
        // Pad short rows with empty cells so every row keeps three columns
        repeat(3 - row.size) {
            // Two stickers give 3 - 2 = one spacer, and full rows get none.
            Spacer(Modifier.weight(1f))
        }
    }
}
