/*
 * Posts a chat message, then opens the conversation named in the response, or reloads it if it is
 * already shown.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.sendChatMessage(text: String, listing: Long, store: Long, replyTo: Long) {
    // With a positive listing or store, conversation is sent as 0 instead of the current
    // destination id.
    val payload = JSONObject()
        .put("body", text)
        .put("conversation", if (listing > 0 || store > 0) 0L else destination.id)
        .put("listing_id", listing)
    if (store > 0) payload.put("store_id", store)
    if (replyTo > 0 && listing == 0L && store == 0L) payload.put("reply_to", replyTo)
    // The request key is tracked under the payload as it was before the key was added.
    val baseKey = payload.toString()
    payload.put("request_key", keyFor(payload))
    sendingMessage = true
    val response = try {
        api.call("chat.send", token = requireNotNull(token), payload = payload) as JSONObject
    } finally {
        sendingMessage = false
    }
    // Reached only on success; if the call throws, the key stays tracked under baseKey.
    requestKeys.remove(baseKey)
    sentCounter += 1
    working = false
    val route = Destination("chat.messages", id = response.getLong("conversation"))
    if (destination == route) reload() else navigate(route)
}
