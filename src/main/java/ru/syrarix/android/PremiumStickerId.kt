/*
 * Pairs pack and sticker strings into one value compared by both fields.
 */
package ru.syrarix.android

data class PremiumStickerId(val pack: String, val sticker: String)
