/*
 * Suspends to get per-media cache usage from AppMediaCache.usage.
 */
package ru.syrarix.android

import android.content.Context

internal suspend fun loadMediaUsage(context: Context): Map<CachedMedia, Long> = AppMediaCache.usage(context)
