package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color

/**
 * A null accent means Accent() draws no divider. An unspecified titleColor keeps the content colour.
 */
internal data class ListingPromotionStyle(
    val background: Color,
    val border: BorderStroke,
    val accent: Color? = null,
    val titleColor: Color = Color.Unspecified,
)
