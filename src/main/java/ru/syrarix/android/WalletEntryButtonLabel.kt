/*
 * Picks the label for a wallet payment button: receipt state "issued" gives "payment and receipt",
 * while null or any other value gives "open top-up".
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.WalletEntryButtonLabel(receipt: String?) {
    Text(
        when (receipt) {
            "issued" -> "Оплата и чек"
            else -> "Открыть пополнение"
        },
    )
}
