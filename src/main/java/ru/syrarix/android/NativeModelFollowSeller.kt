/*
 * Sends a seller.follow request, stores a copy of the content whose seller following flag is the
 * server's answer, and evicts cached seller.profile and listing entries.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.followSellerRequest(seller: Long, listing: Long, desired: Boolean) {
    val parameter = JSONObject().put("id", seller).put("listing_id", listing).put("desired", desired)
    val credential = requireNotNull(token)
    val response = api.call("seller.follow", payload = parameter, token = credential) as JSONObject
    val next = content.copyJson()
    next.optJSONObject("seller")?.put("following", response.getBoolean("following"))
    content = next
    catalogCache.keys.removeAll { it.route == "seller.profile" || it.route == "listing" }
}
