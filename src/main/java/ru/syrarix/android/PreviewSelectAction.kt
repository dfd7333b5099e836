/*
 * Builds a handler that makes the given sticker the current preview.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState

internal fun previewSelectAction(
    sticker: ChatSticker,
    preview: MutableState<ChatSticker>,
): () -> Unit {
    return { preview.value = sticker }
}
