/*
 * Holds a named locality's coordinates and population as an immutable value.
 */
package ru.syrarix.android

internal data class LocalityCenter(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val population: Int
)
