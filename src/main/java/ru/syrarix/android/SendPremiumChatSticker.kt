/*
 * Sends a premium sticker to the current conversation, tracking a request key for the payload and
 * keeping sendingMessage true while the call runs.
 */
package ru.syrarix.android

import org.json.JSONObject

internal suspend fun NativeModel.sendPremiumChatSticker(sticker: ChatSticker, replyTo: Long?, onSent: () -> Unit) {
    val premium = requireNotNull(sticker.premium)
    val current = destination
    val sender = requireNotNull(token)
    val data = JSONObject()
        .put("conversation", current.id)
        .put("pack", premium.pack)
        .put("sticker", premium.sticker)
    if (replyTo != null && replyTo > 0) data.put("reply_to", replyTo)
    // The request key is tracked under the payload as it was before the key was added.
    val baseKey = data.toString()
    data.put("key", keyFor(data))
    sendingMessage = true
    try {
        api.call("stickers.send", token = sender, payload = data) as JSONObject
    } finally {
        sendingMessage = false
    }
    // If the token changed during the call, the rest is skipped, so the key stays tracked and
    // neither onSent nor reload runs.
    if (token != sender) return
    requestKeys.remove(baseKey)
    if (destination == current) {
        onSent()
        reload()
    }
}
