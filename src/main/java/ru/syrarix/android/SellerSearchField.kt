package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The keyboard search action and the trailing icon button make the same filterSellerProfile call
 * with the stored query and tab.
 */
internal fun SellerSearchField(
    queryState: MutableState<String>,
    model: NativeModel,
    target: Destination,
    tab: String): @Composable LazyGridItemScope.() -> Unit = {
    val query = readSellerQuery(queryState = queryState)
    CompactSearchField(
        query = query,
        onQueryChange = remember(queryState) {
            {
                // Input is capped at 100 characters; a pasted 150-character string keeps only its
                // first 100.
                writeSellerQuery(queryState = queryState, query = it.take(100))
            }
        },
        placeholder = "Поиск в объявлениях продавца",
        autoFocus = false,
        onSearch = {
                    val query = readSellerQuery(queryState = queryState)
                    filterSellerProfile(
                        model = model,
                        target = target,
                        tab = tab,
                        query = query
                    )
                },
        actions = SellerSearchIconButton(
            model = model,
            target = target,
            tab = tab,
            queryState = queryState
        ),
    )
}
