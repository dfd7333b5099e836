/*
 * Renders one PDF page to a bitmap, turning any thrown exception into null.
 */
package ru.syrarix.android

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.renderPdfPageBitmap(file: File, index: Int): Bitmap? {
    return runCatching { renderPdfPage(file, index) }.getOrNull()
}
