/*
 * Identifies cached media; identity joins folder, name and extension, ignoring generation.
 */
package ru.syrarix.android

data class MediaCacheKey(
    val folder: String,
    val name: String,
    val extension: String,
    val generation: Long,
) {
    val identity get() = "$folder/$name.$extension"
}
