package ru.syrarix.android

/**
 * The same reference decoded at different maxSide values yields distinct keys.
 */
private data class DecodedImageKey(val reference: MediaCacheKey, val maxSide: Int)
