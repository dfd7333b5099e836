package ru.syrarix.android

/**
 * Equality and hashing compare both the glyph and the name.
 */
private data class ChatEmoji(val glyph: String, val name: String)
