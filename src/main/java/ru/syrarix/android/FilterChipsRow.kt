/*
 * Draws a horizontal row of view filters for the inbox. The chip whose key equals `view` is marked
 * selected, and tapping a chip navigates to "inbox." plus that key.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.FilterChipsRow(view: String, model: NativeModel) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(bottom = 4.dp),
    ) {
        // Order here is display order. Each key becomes a destination suffix, so a new view needs
        // a matching "inbox.<key>" destination.
        val chips = listOf(
            "active" to "Все",
            "unread" to "Непрочитанные",
            "read" to "Прочитанные",
            "blocked" to "Чёрный список",
            "archive" to "Архив",
            "deleted" to "Удалённые",
        )
        items(chips) { (target, label) ->
            FilterChip(
                selected = view == target,
                onClick = { model.navigate(Destination("inbox.$target")) },
                enabled = !model.working,
                label = { Text(label) },
            )
        }
    }
}
