/*
 * A named emoji category whose item list can be appended in place.
 */
package ru.syrarix.android

internal data class EmojiGroup(
    val name: String,
    val items: MutableList<ChatEmoji> = mutableListOf(),
)
