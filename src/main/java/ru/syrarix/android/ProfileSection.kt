/*
 * Describes one expandable profile section with its links and an optional count that defaults to
 * zero.
 */
package ru.syrarix.android

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProfileSection(
    val title: String,
    val summary: String,
    val icon: ImageVector,
    val links: List<ProfileLink>,
    val count: Int = 0,
)
