/*
 * Lazy-list item that passes the summary JSON unchanged to WalletSummary for display.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun LazyItemScope.WalletScreenSummaryItem(summary: JSONObject) {
    WalletSummary(summary)
}
