/*
 * Renders the filter chips as one horizontal lazy row inside a lazy list item. Each chip is a
 * FavoritesRowItem built from the same filter list, counts and selected filter, and
 * FavoritesRowContentType maps each position to its content type.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class FavoritesFiltersItem(private val filters: List<FavoriteFilter>, private val counts: JSONObject?, private val filter: FavoriteFilter, private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is no key, so chips are identified by position; reordering the filter list
            // makes Compose treat chips as moved content.
            items(
                count = filters.size,
                key = null,
                contentType = FavoritesRowContentType(NullContentType, filters),
            ) { index ->
                FavoritesRowItem(filters, counts, filter, model).invoke(this, index)
            }
        }
    }
}
