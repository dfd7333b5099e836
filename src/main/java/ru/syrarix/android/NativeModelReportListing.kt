/*
 * Sends a listing report, marks content's social block as reported and no longer reportable,
 * evicts cached entries for that listing, shows a notice and calls result.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.reportListingRequest(listing: Long, reason: String, details: String, result: () -> Unit) {
    api.call(
        "listing.report",
        token = requireNotNull(token),
        payload = JSONObject().put("id", listing).put("reason", reason).put("details", details),
    )
    content = copyJson(content).apply {
        val social = optJSONObject("social") ?: JSONObject()
        put("social", social.put("can_report", false).put("reported", true))
    }
    catalogCache.keys.removeAll { it.route == "listing" && it.id == listing }
    setNotice("Жалоба отправлена модераторам.")
    result()
}
