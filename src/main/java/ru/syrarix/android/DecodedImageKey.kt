/*
 * Data-class key pairing a media reference with a maximum side size.
 */
package ru.syrarix.android

internal data class DecodedImageKey(val reference: MediaCacheKey, val maxSide: Int)
