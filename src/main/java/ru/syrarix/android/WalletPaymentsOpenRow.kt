/*
 * Navigates to the payment page of one history row, taken from its "id", keeping the current
 * historyOnly mode.
 */
package ru.syrarix.android

import org.json.JSONObject

private class WalletPaymentsOpenRow(private val model: NativeModel, private val row: JSONObject, private val historyOnly: Boolean) : @Suppress("FunctionName") () -> Unit { override fun invoke() {
    model.navigate(paymentPage(text(row, "id"), historyOnly))

}}
