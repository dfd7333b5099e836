/*
 * Holds a cached image file and its etag, fresh until the freshUntil epoch-millisecond time
 * passes.
 */
package ru.syrarix.android

import java.io.File

data class CachedImage(
    val file: File,
    val etag: String?,
    val freshUntil: Long,
) {
    val fresh: Boolean get() = freshUntil > System.currentTimeMillis()
}
