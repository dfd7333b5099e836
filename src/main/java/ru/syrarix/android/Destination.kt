/*
 * Describes a navigation target as a route, section, id and JSON params, with flags derived on
 * each read.
 */
package ru.syrarix.android

import org.json.JSONException
import org.json.JSONObject

data class Destination(val route: String, val section: String = "", val id: Long = 0L, val params: String = "{}") {
    /**
     * Since && binds tighter than ||, the section list only matters for the workspace route.
     */
    val `public`: Boolean
        get() = route in setOf("home", "listings", "listing", "seller.profile", "vin.checkout") ||
            route == "workspace" && section in setOf(
                "seller", "search", "privacy", "map", "business-directory", "business-public", "business-reviews", "document"
            )
    /**
     * Parses params on each read: malformed JSON throws, and a missing category gives false.
     */
    @get:Throws(JSONException::class)
    val categoryFeed: Boolean
        get() = route == "listings" && JSONObject(params).optLong("category") > 0
    val usesCatalogLocality: Boolean
        get() = route == "home" || route == "listings"
    val isChat: Boolean
        get() = route == "chat.list" || route == "chat.messages"
}
