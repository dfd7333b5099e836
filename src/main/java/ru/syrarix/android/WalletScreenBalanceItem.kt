/*
 * Lazy-list item that passes the balance JSON unchanged to WalletBalance for display.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
private fun LazyItemScope.WalletScreenBalanceItem(data: JSONObject) {
    WalletBalance(data)
}
