/*
 * Pairs a promotion plan with an optional coupon and the final price, formatting the total and
 * building the purchase action.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class PromotionOrder(
    val plan: PromotionPackage,
    val coupon: PromotionCoupon?,
    val price: Long,
) {
    val total: String
        get() = promotionPrice(price)

    /**
     * Returns null without a plan action and returns the plan action as-is without a coupon.
     * Otherwise it adds the coupon id and quote to the data object of the copy, and getJSONObject
     * throws if data is absent.
     */
    fun purchaseAction(): JSONObject? {
        val source = plan.action ?: return null
        val selectedCoupon = coupon ?: return source
        val action = copyJson(source)
        action.getJSONObject("data")
            .put("coupon_id", selectedCoupon.id)
            .put("coupon_quote", selectedCoupon.quote)
        return action
    }
}
