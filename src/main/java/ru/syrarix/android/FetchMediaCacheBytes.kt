/*
 * Suspends to get the media cache size from AppMediaCache.bytes.
 */
package ru.syrarix.android

import android.content.Context

internal suspend fun fetchMediaCacheBytes(context: Context): Long = AppMediaCache.bytes(context)
