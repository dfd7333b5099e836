/*
 * Holds one canned chat reply; its id defaults to empty when not given.
 */
package ru.syrarix.android

internal data class QuickReply(
    val title: String,
    val text: String,
    val id: String = ""
)
