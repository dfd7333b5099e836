/*
 * Shows a horizontal row of category filter chips for viewed listings: first an all-entries chip,
 * then one chip per category group. Tapping a chip writes its id into selectedState. The highlight
 * is read from the separately passed active id, so the caller must derive active from that state
 * for the highlight to follow taps.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class ViewedFiltersItem(
    private val entries: List<ViewedListing>,
    private val active: Long,
    private val selectedState: MutableLongState,
    private val filters: List<Map.Entry<Long, List<ViewedListing>>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 0L selects every category
            item {
                // Counts all entries. For example, groups of 2 and 3 listings give 5 here.
                ViewedCategoryChip(
                    label = "Все",
                    count = entries.size,
                    selected = active == 0L,
                    onClick = remember(selectedState) { { selectedState.longValue = 0L } },
                )
            }
            // The entry keys are used as LazyRow item keys and must be distinct. A group whose id
            // is 0L would show as selected together with the all chip.
            items(filters, key = { it.key }) { item ->
                val id = item.key
                val posts = item.value
                ViewedCategoryChip(
                    label = posts.first().categoryName,
                    count = posts.size,
                    selected = active == id,
                    onClick = remember(selectedState, id) { { selectedState.longValue = id } },
                )
            }
        }
    }
}
