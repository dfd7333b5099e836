/*
 * A lazy-list text button that passes the caller's onOpen callback a "listing" Destination
 * carrying the given listing id.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WalletEntryListingButtonItem(
    onOpen: (Destination) -> Unit,
    listing: Long,
) {
    TextButton({ onOpen(Destination("listing", id = listing)) }) { Text("Открыть товар") }
}
