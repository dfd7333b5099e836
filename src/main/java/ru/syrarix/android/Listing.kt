/*
 * Holds one listing's fields and turns its optional price into a display label, using Russian
 * number formatting and the rouble sign.
 */
package ru.syrarix.android

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

data class Listing(
    val id: Long,
    val title: String,
    val price: BigDecimal?,
    val location: String,
    val photo: String?,
    val description: String = "",
    val gallery: List<String> = emptyList(),
    val seller: String = "",
) {
    /**
     * A null price gives the fixed fallback text; otherwise 1234.5 formats with ru-RU grouping, at
     * most two decimals and a comma, as 1 234,5 ₽.
     */
    val priceLabel: String
        get() = price?.let {
            NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
                maximumFractionDigits = 2
            }.format(it) + " ₽"
        } ?: "Цена не указана"
}
