/*
 * Draws one favorite listing card, with an availability label chosen from the filter the listing
 * falls under.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class FavoritesListingItem(private val items: List<JSONObject>, private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val listing = items[index]
        val filter = FavoriteFilter.forListing(listing)
        // Closed listings whose link is still open get no label
        val availabilityLabel = when (filter) {
            // optBoolean reads a missing flag as false, so a closed listing with no flags at all
            // gets the generic finished label.
            FavoriteFilter.Closed -> if (listing.optBoolean("link_open")) null else if (listing.optBoolean("expired")) "Срок публикации истёк" else "Завершено"
            // Unavailable listings always get the same label, whatever their flags.
            FavoriteFilter.Unavailable -> "Недоступно"
            else -> null
        }
        ListingCard(listing, model, availabilityLabel = availabilityLabel)
    }
}
