/*
 * Sends a workspace.action request for one owned listing, then clears the catalog cache, resets
 * contentReceivedAt, shows a notice and reloads.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.changeOwnedListing(desired: Boolean?, id: Long, action: String) {
    val data = JSONObject().apply { desired?.let { put("desired", it) } }
    val request = JSONObject().put("id", id).put("action", action).put("data", data)
    // Taken before request_key is added, so the key removed after the call is the request text
    // without that field.
    val key = request.toString()
    request.put("request_key", keyFor(request))
    val credential = requireNotNull(token)
    val response = api.call("workspace.action", payload = request, token = credential)
    requestKeys.remove(key)
    catalogCache.clear()
    contentReceivedAt = 0L
    val message = if (action == "listing.archive") {
        "Объявление перемещено в архив."
    } else {
        response.text("message")
    }
    notice = message
    reload()
}
