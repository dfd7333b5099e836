/*
 * Carries a VIN lookup's JSON answer with its origin destination and category.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class ListingVinLookup(
    val origin: Destination,
    val category: String,
    val vin: String,
    val answer: JSONObject,
)
