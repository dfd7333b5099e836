/*
 * Describes the favorites lifecycle filters and converts them to and from navigation destinations
 * and listing JSON. destination() adds no params for All, and from() falls back to All when the
 * key is missing or unknown, so both directions agree. forListing uses the listing's
 * favorite_state when it names a known state. Otherwise it derives the filter from status and the
 * expired flag.
 */
package ru.syrarix.android

import org.json.JSONObject

/** Lifecycle filters for favorite listings. */
enum class FavoriteFilter(
    val key: String,
    val label: String,
    val emptyTitle: String,
) {
    All("all", "Все", "Пока ничего не сохранено"),
    Active("active", "Активные", "Нет активных объявлений"),
    Closed("closed", "Завершённые", "Нет завершённых объявлений"),
    Unavailable("unavailable", "Недоступные", "Нет недоступных объявлений");

    fun destination(): Destination =
        if (this == All) Destination("favorites") else Destination(
            "favorites",
            params = JSONObject().put("favorite_filter", key).toString(),
        )

    companion object {
        fun from(destination: Destination): FavoriteFilter {
            val key = JSONObject(destination.params).text("favorite_filter")
            return entries.firstOrNull { it.key == key } ?: All
        }

        // When favorite_state is not recognized, an archived status or a true expired flag means
        // Closed and anything else means Active. This fallback never yields Unavailable or All.
        fun forListing(listing: JSONObject): FavoriteFilter = when (listing.text("favorite_state")) {
            "active" -> Active
            "closed" -> Closed
            "unavailable" -> Unavailable
            else -> if (
                listing.text("status", "active") == "archived" || listing.optBoolean("expired")
            ) Closed else Active
        }
    }
}
