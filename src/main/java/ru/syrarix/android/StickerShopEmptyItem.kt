/*
 * Builds a lazy-list item that renders StickerShopEmpty from the owned-only filter, whether the
 * catalog is enabled and whether any search terms exist.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Because ownedOnly.value is read inside the content, the item recomposes whenever the filter
 * changes.
 */
internal fun stickerShopEmptyItem(
    catalog: StickerShopCatalog,
    terms: List<String>,
    ownedOnly: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    val owned = ownedOnly.value
    val hasCatalog = catalog.enabled
    val filtered = terms.isNotEmpty()
    // Turns the owned-only filter off again.
    val showOwned = remember(ownedOnly) {
        { ownedOnly.value = false }
    }
    StickerShopEmpty(
        owned,
        hasCatalog,
        filtered,
        showOwned,
    )
}
