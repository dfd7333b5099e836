/*
 * Provides the trailing search button of the seller search field. A click reads the current query
 * from the shared state and runs filter with the given model, destination and tab.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The query is read when the button is clicked, not when this lambda is built, so the latest typed
 * text is used.
 */
internal fun SellerSearchIconButton(
    model: NativeModel,
    target: Destination,
    tab: String,
    queryState: MutableState<String>): @Composable () -> Unit = {
    IconButton(
        onClick = {
            val query = readSellerQuery(queryState)
            filter(
                model = model,
                destination = target,
                tab = tab,
                query = query
            )
        },
        modifier = Modifier.size(48.dp),
        content = { SellerSearchIcon() },
    )
}

@Composable
internal fun SellerSearchIcon() {
    // The 48 dp button wraps this outlined search icon, and the second argument is its content
    // description.
    Icon(Icons.Outlined.Search, "Найти в объявлениях продавца")
}

