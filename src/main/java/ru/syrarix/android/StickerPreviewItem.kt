/*
 * Builds composable content that draws one sticker through ChatStickerArt, filling the available
 * space inside an 8 dp inset and passing the sticker's title as its label.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun stickerPreviewItem(
    sticker: ChatSticker,
): @Composable () -> Unit = {
    val imageModifier = Modifier.fillMaxSize().padding(8.dp)
    val label = sticker.title
    ChatStickerArt(
        sticker,
        imageModifier,
        true,
        label,
    )
}
