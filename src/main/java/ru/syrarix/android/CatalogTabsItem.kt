/*
 * Renders a horizontal row of filter chips, one for each OwnerListingTab entry, marking the entry
 * equal to ownerTab as selected; a null ownerTab leaves none selected.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class CatalogTabsItem(
    private val ownerTab: OwnerListingTab?,
    private val model: NativeModel,
    private val target: Destination,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(OwnerListingTab.entries) { tab ->
                FilterChip(
                    selected = tab == ownerTab,
                    onClick = { model.navigate(target.copy(params = tab.params())) },
                    label = { Text(tab.name) },
                )
            }
        }
    }
}
