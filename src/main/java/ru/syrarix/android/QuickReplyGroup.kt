/*
 * Groups quick replies under a title with an integer icon value.
 */
package ru.syrarix.android

internal data class QuickReplyGroup(
    val title: String,
    val icon: Int,
    val replies: List<QuickReply>
)
