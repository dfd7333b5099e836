/*
 * Draws one selectable filter chip for the favorites row, with the filter label and an optional
 * count. Tapping an unselected chip navigates to that filter's destination through
 * FavoritesFilterClick.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class FavoritesRowItem(private val items: List<FavoriteFilter>, private val counts: JSONObject?, private val selectedFilter: FavoriteFilter, private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // The count is null when counts are not loaded yet, which hides the number. Once counts
        // are loaded, optInt reads a missing key as 0, so a filter absent from the counts shows 0
        // rather than nothing.
        val count = counts?.optInt(filter.key)
        // Filters are compared with the one currently selected, so exactly the chips equal to it
        // show as selected.
        val selected = selectedFilter == filter
        val colorScheme = MaterialTheme.colorScheme
        // The click object is rebuilt only when selection, model or filter changes. Keying on the
        // selected state matters because FavoritesFilterClick captures it: a chip that becomes
        // selected must stop navigating.
        val onClick = remember(selected, model, filter.ordinal) { FavoritesFilterClick(selected, model, filter) }
        // Selected chips use the primary container colors; unselected ones use the surface with
        // variant content color.
        Surface(
            selected = selected,
            onClick = onClick,
            shape = RoundedCornerShape(11.dp),
            color = if (selected) colorScheme.primaryContainer else colorScheme.surface,
            contentColor = if (selected) colorScheme.onPrimaryContainer else colorScheme.onSurfaceVariant,
            // Only unselected chips are outlined
            border = if (!selected) BorderStroke(1.dp, colorScheme.outlineVariant) else null,
        ) {
            FavoritesFilterChipContent(count, filter)
        }
    }
}

/** Opens the favorites under another filter; a tap on the selected chip does nothing. */
internal class FavoritesFilterClick(
    private val selected: Boolean,
    private val model: NativeModel,
    private val filter: FavoriteFilter,
) : () -> Unit {
    override fun invoke() {
        // For example, a tap on an unselected chip navigates to filter.destination(), while a tap
        // on the selected one leaves the screen as it is.
        if (!selected) model.navigate(filter.destination())
    }
}

/** Chip label: the filter name and, once counts are loaded, its count. */
@Composable
internal fun FavoritesFilterChipContent(count: Int?, filter: FavoriteFilter) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(filter.label, style = MaterialTheme.typography.labelLarge)
        // A count of 0 is still shown; only null hides it.
        if (count != null) Text(count.toString(), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
    }
}
