/*
 * Holds the display data for one award: its text, image and scale, earned and featured flags,
 * optional progress, count, group and rarity.
 */
package ru.syrarix.android

internal data class Award(
    val code: String,
    val title: String,
    val image: String,
    val imageScale: Float,
    val description: String,
    val date: String,
    val earned: Boolean,
    val featured: Boolean,
    val progress: Float?,
    val count: String,
    val group: String,
    val rarity: String,
)
