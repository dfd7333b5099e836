/*
 * Bundles title, icon, keywords, a zero-default count and an onOpen callback.
 */
package ru.syrarix.android

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProfileLink(
    val title: String,
    val icon: ImageVector,
    val keywords: String,
    val count: Int = 0,
    val onOpen: () -> Unit,
)
