/*
 * Passes the review at a lazy-list item index from a fixed JSON list to BusinessReviewCard.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class BusinessReviewItemContent(
    private val items: List<JSONObject>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val review = items[index]
        BusinessReviewCard(review)
    }
}
