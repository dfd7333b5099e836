/*
 * Renders an entry's header as a lazy-list item: a muted line with the operation number and
 * formatted creation date, then a large title built from the whole entry.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.WalletEntryTitleItem(entry: JSONObject) {
    // optLong returns 0 when id is missing or not numeric, so the header then reads №0.
    val id = entry.optLong("id")
    Text(
        "Операция №$id · ${displayDate(entry.text("created_at"))}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    Text(
        operationTitle(entry),
        style = MaterialTheme.typography.titleLarge,
    )
}
