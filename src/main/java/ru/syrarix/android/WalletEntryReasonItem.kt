/*
 * A lazy-list item that shows the entry's reason field as plain text, read through the shared text
 * helper.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.WalletEntryReasonItem(entry: JSONObject) {
    Text(entry.text("reason"))
}
