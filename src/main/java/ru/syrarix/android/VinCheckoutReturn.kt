/*
 * Immutable data holder pairing a Destination with a count and a nullable manualVin; equality and
 * copy cover all three fields.
 */
package ru.syrarix.android

data class VinCheckoutReturn(
    val checkout: Destination,
    val count: Int,
    val manualVin: String?,
)
