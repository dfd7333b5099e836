/*
 * Gives the cached image's freshUntil for the key, or null when no image is cached.
 */
package ru.syrarix.android

import android.content.Context

private class FreshUntilReader(
    private val context: Context,
    private val reference: MediaCacheKey
) {
    suspend fun read(): Long? = AppMediaCache.image(context, reference)?.freshUntil
}
