package ru.syrarix.android

/**
 * Promotion tiers of a listing; None stands for no promotion.
 */
enum class ListingPromotion {
    None,
    Highlight,
    Vip,
}
