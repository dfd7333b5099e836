/*
 * Holds a sticker pack's short name and its ordered list of stickers.
 */
package ru.syrarix.android

internal data class ChatStickerPack(
    val shortName: String,
    val stickers: List<ChatSticker>,
)
