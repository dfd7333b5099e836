/*
 * Value snapshot of the shop's three flags, a Long balance and its packs.
 */
package ru.syrarix.android

data class StickerShopCatalog(
    val enabled: Boolean,
    val canPurchase: Boolean,
    val adult: Boolean,
    val balance: Long,
    val packs: List<StickerShopPack>,
)
