/*
 * Holds a reaction effect's accent string plus float spread and tilt values.
 */
package ru.syrarix.android

internal data class ReactionEffect(val accent: String, val spread: Float, val tilt: Float)
