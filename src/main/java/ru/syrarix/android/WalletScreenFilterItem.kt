/*
 * Builds the wallet history header: a title and, when filtering is allowed, a button that clears
 * the listing filter, flow chips, a search field and a period dropdown. Each control reports a
 * change by calling walletNavigate with the current flow, period, appliedQuery and listing plus
 * one named argument carrying the new value. Only query and periodsOpen are written directly here,
 * and both states belong to the caller. Choosing the flow or period that is already active
 * triggers no navigation; the period menu just closes.
 */
package ru.syrarix.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.WalletScreenFilterItem(
    canFilter: Boolean,
    listing: Long,
    flow: String,
    period: String,
    appliedQuery: String,
    focus: FocusManager,
    model: NativeModel,
    query: MutableState<String>,
    periodsOpen: MutableState<Boolean>,
) {
    // The title is shown whatever canFilter is; everything below it depends on canFilter.
    Text(
        "История операций",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    if (canFilter) {
        // Shown only for a positive listing; clicking drops the listing filter and keeps the others.
        if (listing > 0L) {
            // The remember keys cover every captured value, so a recomposition with new filters
            // rebuilds the lambda instead of navigating with old values.
            TextButton(
                onClick = remember(flow, period, appliedQuery, listing, focus, model) {
                    { walletNavigate(flow, period, appliedQuery, listing, focus, model, listingId = 0L) }
                },
            ) {
                ListingCountLabel(listing)
            }
        }
        // Scrolls horizontally, so the three chips stay on one line even when they are wider than
        // the screen.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair holds the flow value passed to walletNavigate and the chip text; a chip is
            // selected when flow equals its value, so an unknown flow leaves no chip selected.
            listOf("all" to "Все", "plus" to "Начисления", "minus" to "Списания")
                .forEach { (value, text) ->
                    FilterChip(
                        selected = flow == value,
                        onClick = remember(flow, value, period, appliedQuery, listing, focus, model) {
                            {
                                // Tapping the chip that is already selected is ignored instead of
                                // navigating again.
                                if (flow != value) {
                                    walletNavigate(flow, period, appliedQuery, listing, focus, model, nextFlow = value)
                                }
                            }
                        },
                        label = { ChipLabel(text) },
                    )
                }
        }
        // Typing only edits query; the filter runs on onSearch with the current query.value.
        CompactSearchField(
            query.value,
            // The search text is capped at 100 characters.
            remember(query) { { value: String -> query.value = value.take(100) } },
            "Поиск операций",
            autoFocus = false,
            onSearch = remember(flow, period, appliedQuery, listing, focus, model, query) {
                { walletNavigate(flow, period, appliedQuery, listing, focus, model, q = query.value) }
            },
        )
        // The button and the menu share one Box; the button only opens the menu, and dismissing it
        // or picking a period closes it through periodsOpen.
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = remember { { periodsOpen.value = true } }) {
                PeriodLabel(period)
            }
            AppDropdownMenu(
                expanded = periodsOpen.value,
                onDismissRequest = remember { { periodsOpen.value = false } },
            ) {
                PeriodMenuItems(flow, period, appliedQuery, listing, focus, model, periodsOpen)
            }
        }
    }
}

/** Label of a chip: its text. */
@Composable
internal fun ChipLabel(text: String) {
    Text(text)
}

/** The listing the operations are filtered by, with the mark that drops the filter. */
@Composable
internal fun RowScope.ListingCountLabel(listing: Long) {
    // Shows the raw listing id, since this label is only used when listing > 0.
    Text("Объявление №$listing")
    Icon(Icons.Outlined.Close, contentDescription = "Показать все операции", Modifier.padding(start = 4.dp).size(18.dp))
}

/** The chosen period, "Всё время" for an unknown one. */
@Composable
internal fun RowScope.PeriodLabel(period: String) {
    // An unknown period gives null from historyPeriods, which falls back to the "all" label;
    // getValue throws if historyPeriods has no "all" entry.
    Text(historyPeriods[period] ?: historyPeriods.getValue("all"))
    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null, Modifier.size(18.dp))
}

/** One menu row per period; choosing another one reopens the wallet with it and closes the menu. */
@Composable
internal fun PeriodMenuItems(
    flow: String,
    period: String,
    appliedQuery: String,
    listing: Long,
    focus: FocusManager,
    model: NativeModel,
    periodsOpen: MutableState<Boolean>,
) {
    // Rows follow the iteration order of historyPeriods, and the current period gets a check mark
    // as its trailing icon.
    historyPeriods.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                periodsOpen.value = false
                if (value != period) walletNavigate(flow, period, appliedQuery, listing, focus, model, nextPeriod = value)
            },
            trailingIcon = if (value == period) {
                { Icon(Icons.Outlined.Check, contentDescription = null) }
            } else null,
        )
    }
}
