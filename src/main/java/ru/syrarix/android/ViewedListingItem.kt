/*
 * Renders one lazy-list row: reads the entry's nested listing JSON, derives a style from its
 * promotion, and draws a clickable rounded Surface from that style.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * LazyColumn item callback — invoked per visible row.
 */
@Suppress("UNCHECKED_CAST")
class ViewedListingItem<T>(
    private val items: List<T>,
    private val model: NativeModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast is unchecked, so a wrong element type only fails when the element is read on
        // the next line.
        val list = items as List<ViewedListing>
        val entry = list[index]
        val entryObject = entry.entry
        val listing = entryObject.optJSONObject("listing")

        val fp = listingPromotion(listing)
        val s = fp.style()
        // Keyed on model and entry, so the click handler is rebuilt only when either changes.
        val onClick = remember(model, entry) {
            ViewedActionClick(model, entry)
        }
        androidx.compose.material3.Surface(
            onClick = onClick,
            shape = RoundedCornerShape(16.dp),
            color = s.background,
            border = s.border,
            content = ViewedListingContent(listing, s, entryObject, entry),
        )
    }
}
