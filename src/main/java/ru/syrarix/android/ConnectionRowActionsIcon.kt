/*
 * Draws a vertical overflow icon tinted with the scheme's onSurfaceVariant colour. Its
 * accessibility description embeds the given title, so each row's icon is announced distinctly.
 */
package ru.syrarix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class ConnectionRowActionsIcon(private val title: String, private val colors: ColorScheme) {
    @Composable operator fun invoke() {
        Icon(Icons.Outlined.MoreVert, contentDescription = "Действия с подпиской на $title", tint = colors.onSurfaceVariant)
    }
}
