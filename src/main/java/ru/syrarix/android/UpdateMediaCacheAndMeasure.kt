/*
 * Applies next through AppMediaCache.update, then measures the cache again so the returned size
 * reflects the new limits.
 */
package ru.syrarix.android

import android.content.Context

internal suspend fun updateMediaCacheAndMeasure(context: Context, next: MediaCacheLimits): Long {
    AppMediaCache.update(context, next)
    return AppMediaCache.bytes(context)
}
