/*
 * Holds a coupon whose prices map a service id to day-keyed prices.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class PromotionCoupon(
    val id: String,
    val label: String,
    val quote: String,
    val prices: JSONObject,
) {
    /**
     * Returns null when the service or day entry is missing (the -1 fallback) or when the price is
     * not below plan.price, so 500 against a plan price of 500 gives null.
     */
    fun priceFor(plan: PromotionPackage): Long? =
        prices.optJSONObject(plan.service.id)
            ?.optLong(plan.days.toString(), -1)
            ?.takeIf { it in 0..<plan.price }
}
