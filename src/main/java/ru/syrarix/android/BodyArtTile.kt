/*
 * Pairs a regex pattern with a drawable resource and a column and row.
 */
package ru.syrarix.android

internal data class BodyArtTile(val pattern: Regex, val resource: Int, val column: Int, val row: Int)
