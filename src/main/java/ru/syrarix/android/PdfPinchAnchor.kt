/*
 * Immutable snapshot of page index, zoom and page offset for a PDF pinch.
 */
package ru.syrarix.android

import androidx.compose.ui.geometry.Offset

internal data class PdfPinchAnchor(val pageIndex: Int, val zoom: Float, val pageOffset: Offset)
