package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Row of the seller-profile showcase tabs, each labelled with its counter. [enabled] is passed
 * to every tab; a tab click runs the saved search with the selected tab (see [TabFilterAction]).
 */
internal fun SellerTabsItem(
    profile: JSONObject,
    seller: JSONObject,
    tab: String,
    enabled: Boolean,
    model: NativeModel,
    target: Destination,
    savedQuery: String,
    tabs: List<Pair<String, String>>): @Composable LazyGridItemScope.() -> Unit = {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        content = {
            items(
                count = tabs.size,
                key = null,
                contentType = { null },
            ) { index ->
                val item = tabs[index]
                // The id picks the counter source below and is matched against tab to mark the
                // selected tab.
                val id = item.first
                val label = item.second
                // Active/completed counters come from the profile, the review count from the seller rating
                val count = when (id) {
                    "active" -> profile.optInt("active_count")
                    "completed" -> profile.optInt("completed_count")
                    else -> seller.optJSONObject("rating")?.optInt("count") ?: 0
                }
                // optInt yields 0 for a missing key, so a tab labelled "Active" with no
                // active_count in the profile reads "Active · 0".
                val text = "$label · $count"
                SellerShowcaseTab(
                    label = text,
                    selected = tab == id,
                    enabled = enabled,
                    onClick = remember(tab, id, savedQuery, model, target) {
                       {
                          // The remember keys must list every captured value; leaving tab or
                          // savedQuery out would keep a click handler that passes stale values.
                          TabFilterAction(
                                tab = tab,
                                key = id,
                                savedQuery = savedQuery,
                                model = model,
                                target = target,
                            )()
                        }
                    },
                )
            }
        },
    )
}
