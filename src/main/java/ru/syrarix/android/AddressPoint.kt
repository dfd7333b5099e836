/*
 * A value pairing a text label with latitude and longitude doubles. Equality compares all three.
 */
package ru.syrarix.android

data class AddressPoint(val label: String, val latitude: Double, val longitude: Double)
