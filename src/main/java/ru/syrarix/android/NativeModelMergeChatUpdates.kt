package ru.syrarix.android

import org.json.JSONArray
import org.json.JSONObject

internal fun NativeModel.mergeChatUpdates(removed: Set<Long>) {
    // Evicts cached media per removed message id. An empty set does nothing.
    removed.forEach { AppMediaCache.invalidateMessage(getApplication(), it) }
}

/** Puts [message], as the server returned it, in place of its row in the thread still open at [target]. */
internal fun NativeModel.mergeChatMessage(target: Destination, message: JSONObject) {
    if (destination != target) return
    val rows = sortedMapOf<Long, JSONObject>()
    content.rows().forEach { rows[it.optLong("id")] = it }
    mergeConversationUpdates(rows, listOf(message))
    content = content.copyJson().put("items", JSONArray(rows.values.toList()))
}
