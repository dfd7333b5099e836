/*
 * Shows a fixed Russian message saying the listing gives no VIN. It renders as one lazy list item
 * and takes its typography and colors from the caller's theme.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

internal class VinNoVinItem(
    private val typography: Typography,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "VIN не указан в объявлении.",
            style = typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
    }
}
