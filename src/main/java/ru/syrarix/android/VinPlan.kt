package ru.syrarix.android

/**
 * Equality compares count and price.
 */
internal data class VinPlan(
    val count: Int,
    val price: Int,
)
