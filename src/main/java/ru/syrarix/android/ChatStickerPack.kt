package ru.syrarix.android

/**
 * Stickers grouped under the pack's short name.
 */
private data class ChatStickerPack(
    val shortName: String,
    val stickers: List<ChatSticker>,
)
