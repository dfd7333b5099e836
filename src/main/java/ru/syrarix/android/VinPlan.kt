package ru.syrarix.android

/**
 * Private, so usable only in this file; equality compares count and price.
 */
private data class VinPlan(
    val count: Int,
    val price: Int,
)
