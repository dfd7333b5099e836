package ru.syrarix.android

import android.content.Context

/** Disk work for clearing one media category. */
internal suspend fun clearMediaCategoryIo(context: Context, category: CachedMedia?): Map<CachedMedia, Long> {
    // Re-read usage after clearing so all categories show current sizes.
    AppMediaCache.clear(context, category)
    return AppMediaCache.usage(context)
}
