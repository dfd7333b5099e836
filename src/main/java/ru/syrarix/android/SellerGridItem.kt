/*
 * Builds the content lambda for one cell of a seller-profile grid, reading the cell's item by
 * index and choosing the card by the current tab.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * The index must lie within items, and that element must be a JSONObject, because it is read and
 * cast before any branch runs.
 */
internal fun SellerGridItem(
    items: List<Any?>,
    tab: String,
    model: NativeModel,
    ownProfile: Boolean): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items.get(index) as JSONObject
    if (tab == "reviews") {
        // On the reviews tab the item is a review, shown inside a profile card.
        ProfileCard(
            content = {
                SellerReviewContent(
                    review = item,
                    ownProfile = ownProfile,
                    model = model
                )
            },
        )
    } else if (tab == "completed") {
        // The completed tab adds the completion status; every other tab falls through to the plain
        // listing below.
        ListingCard(
            listing = item,
            model = model,
            showOwnerInfo = true,
            showCompletionStatus = true,
        )
    } else {
        ListingCard(
            listing = item,
            model = model,
            showOwnerInfo = true,
        )
    }
}
