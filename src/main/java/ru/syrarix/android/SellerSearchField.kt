/*
 * Builds the search field for a seller's listings. Typed text is stored in a shared MutableState.
 * Both the keyboard search action and the trailing icon button read that state at the moment they
 * fire and call filter with the same model, destination and tab. The field shows whatever the
 * state holds, so only text written through writeSellerQuery appears in it.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The keyboard search action and the trailing icon button make the same filter call
 * with the stored query and tab.
 */
internal fun SellerSearchField(
    queryState: MutableState<String>,
    model: NativeModel,
    target: Destination,
    tab: String): @Composable LazyGridItemScope.() -> Unit = {
    val query = readSellerQuery(queryState = queryState)
    CompactSearchField(
        value = query,
        onValueChange = remember(queryState) {
            {
                // Input is cut to its first 100 characters before it is stored, so pasting 150
                // characters keeps 100.
                writeSellerQuery(queryState = queryState, query = it.take(100))
            }
        },
        placeholder = "Поиск в объявлениях продавца",
        autoFocus = false,
        onSearch = {
                    val query = readSellerQuery(queryState = queryState)
                    filter(
                        model = model,
                        destination = target,
                        tab = tab,
                        query = query
                    )
                },
        trailing = SellerSearchIconButton(
            model = model,
            target = target,
            tab = tab,
            queryState = queryState
        ),
    )
}

/** The query typed so far. */
internal fun readSellerQuery(queryState: MutableState<String>): String = queryState.value

/**
 * Used by the field's change handler. Setting the state value makes composables that read it
 * recompose with the new query.
 */
internal fun writeSellerQuery(queryState: MutableState<String>, query: String) {
    queryState.value = query
}

