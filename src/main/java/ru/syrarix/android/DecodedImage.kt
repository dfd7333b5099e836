/*
 * Holds a decoded bitmap with its optional etag and freshness limit.
 */
package ru.syrarix.android

import android.graphics.Bitmap

internal data class DecodedImage(val bitmap: Bitmap, val etag: String?, val freshUntil: Long)
