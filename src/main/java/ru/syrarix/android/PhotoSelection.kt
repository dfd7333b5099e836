/*
 * Bundles photo URLs with a chosen index and a GallerySource, None by default.
 */
package ru.syrarix.android

data class PhotoSelection(
    val urls: List<String>,
    val index: Int,
    val source: GallerySource = GallerySource.None,
)
