/*
 * Popup positioner that ignores the anchor bounds and layout direction and uses only the window
 * and popup sizes.
 */
package ru.syrarix.android

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Размещает предпросмотр стикера по центру окна.
 */
internal object StickerPreviewPosition : PopupPositionProvider {
    /**
     * Integer division drops the half pixel, so a 1080-wide window with a 301-wide popup gives x =
     * 389 and leaves 390 on the right; a popup larger than the window gets a negative offset.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        (windowSize.width - popupContentSize.width) / 2,
        (windowSize.height - popupContentSize.height) / 2,
    )
}
