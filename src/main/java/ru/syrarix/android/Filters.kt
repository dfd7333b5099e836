package ru.syrarix.android

/**
 * Catalog query of the legacy marketplace API; categoryId 0 means every category.
 */
data class Filters(
    val query: String = "",
    val categoryId: Long = 0L,
    val order: Order = Order.Recent,
    val page: Int = 0,
)
