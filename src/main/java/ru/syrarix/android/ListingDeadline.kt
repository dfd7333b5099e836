/*
 * Carries a listing's end time as text, optional remaining time and urgency flag.
 */
package ru.syrarix.android

data class ListingDeadline(
    val until: String,
    val remaining: String?,
    val urgent: Boolean,
)
