/*
 * A lazy-list text button for a listing's history; unlike the open-listing button, it passes the
 * raw id to its own callback instead of building a Destination.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WalletEntryListingHistoryItem(
    onListingHistory: (Long) -> Unit,
    listing: Long,
) {
    TextButton({ onListingHistory(listing) }) { Text("История товара") }
}
