/*
 * One pack with a String id, nullable Long price, ownership and sale flags, and its stickers.
 */
package ru.syrarix.android

data class StickerShopPack(
    val id: String,
    val title: String,
    val description: String,
    val price: Long?,
    val owned: Boolean,
    val forSale: Boolean,
    val stickers: List<ChatSticker>,
)
