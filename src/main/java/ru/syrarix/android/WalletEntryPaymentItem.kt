/*
 * Renders a payment as a lazy-list item: a button that opens the payment's page and is labelled by
 * its receipt state, plus a small note while the receipt is pending.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.WalletEntryPaymentItem(
    payment: JSONObject,
    onOpen: (Destination) -> Unit,
) {
    // Read once, so the button label and the pending note both use the same value.
    val receipt = payment.text("receipt_state")
    Button({ onOpen(paymentPage(payment.text("id"))) }) {
        WalletEntryButtonLabel(receipt)
    }
    // Only "pending" adds the note; "issued" and every other state show the button alone.
    if (receipt == "pending") Text("Чек готовится", style = MaterialTheme.typography.bodySmall)
}
