/*
 * Sends one notification action for the given ids through notification.manage, as batches of up to
 * 100 when the content sets bulk_notifications and as single ids otherwise. Only the last
 * successful response is applied, inside finally, so a failing request's exception still
 * propagates afterwards, and onApplied receives just the ids of groups that completed.
 */
package ru.syrarix.android

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun NativeModel.changeNotifications(
    ids: Set<Long>,
    action: NotificationAction,
    onApplied: (Set<Long>) -> Unit
) {
    if (ids.isEmpty()) return
    require(action in setOf(NotificationAction.Read, NotificationAction.Archive, NotificationAction.Restore, NotificationAction.Delete))
    val destination = destination
    val credential = requireNotNull(token)
    val bulk = content.optBoolean("bulk_notifications")
    // For 250 ids with bulk on, the groups are 100, 100 and 50; with bulk off each group holds one
    // id, which group.single() below requires.
    val groups = ids.chunked(if (bulk) 100 else 1)
    val applied = LinkedHashSet<Long>()
    var response: JSONObject? = null
    try {
        for (group in groups) {
            // Stop sending once the session has changed.
            if (token != credential) break
            val parameters = JSONObject().put("notice_filter", NotificationFilter.from(destination).key)
            if (bulk) {
                parameters
                    .put("action", "${action.key}_selected")
                    .put("ids", JSONArray(group))
            } else {
                parameters
                    .put("action", action.key)
                    .put("id", group.single())
            }
            response = api.call("notification.manage", payload = parameters, token = credential) as JSONObject
            applied += group
        }
    } finally {
        // Apply the last response even when a later request failed.
        response?.let {
            if (token == credential) {
                applyNotifications(it, destination, credential)
                if (this.destination == destination) onApplied(applied)
            }
        }
    }
}
