package ru.syrarix.android

/**
 * Items are mutable so the group can be filled after it is created.
 */
private data class EmojiGroup(
    val name: String,
    val items: MutableList<ChatEmoji> = mutableListOf(),
)
