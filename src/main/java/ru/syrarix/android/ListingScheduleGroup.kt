/*
 * Bundles up to three schedule rows with preformatted day and time labels.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class ListingScheduleGroup(
    val days: JSONObject?,
    val from: JSONObject?,
    val to: JSONObject?,
    val anchor: JSONObject,
    val daysLabel: String,
    val timeLabel: String,
) {
    /**
     * Compares by reference, so equal copies don't match.
     */
    fun contains(row: JSONObject): Boolean = row === days || row === from || row === to
}
