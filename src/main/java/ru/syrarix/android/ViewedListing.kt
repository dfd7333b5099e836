/*
 * Wraps one viewed-listing record, taking the listing id from the action's data object and the
 * category and view time from the entry, with 0, empty or null when fields are absent.
 */
package ru.syrarix.android

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

internal class ViewedListing(
    val entry: JSONObject,
    val action: JSONObject,
    zone: ZoneId,
) {
    val id = action.optJSONObject("data")?.optLong("id") ?: 0L
    private val category = entry.optJSONObject("category")
    val categoryId = category?.optLong("id") ?: 0L
    val categoryName = category?.text("name").orEmpty()
    /**
     * viewed_at is read as epoch seconds in the given zone; zero, negative or missing values give
     * null.
     */
    val viewed: ZonedDateTime? = entry.optLong("viewed_at")
        .takeIf { it > 0 }
        ?.let { Instant.ofEpochSecond(it).atZone(zone) }
}
