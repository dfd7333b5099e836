package ru.syrarix.android

import org.json.JSONObject

/**
 * Forwards calls to walletPayment on the model.
 */
internal class WalletPaymentRequest(private val model: NativeModel) : (String, JSONObject, (JSONObject) -> Unit) -> Unit { override fun invoke(action: String, fields: JSONObject, onResult: (JSONObject) -> Unit) {
    model.walletPayment(action, fields, onResult)

}}
