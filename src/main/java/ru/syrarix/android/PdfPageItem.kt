/*
 * Draws one page of a PDF file as a lazy list item. Its width is the base page width times the
 * current zoom, so 360 × 1.5 gives 540dp. Reading the zoom state here recomposes the page whenever
 * zoom changes.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.dp
import java.io.File

private class PdfPageItem(
    private val file: File,
    private val pageWidth: Float,
    private val zoom: MutableFloatState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PdfPage(file, index, (pageWidth * zoom.floatValue).dp)
    }
}
