package ru.syrarix.android

import org.json.JSONObject

/**
 * Forwards calls to walletPayment on the receiver. The receiver must be a NativeModel, or the cast
 * throws ClassCastException.
 */
internal class WalletPaymentRequest(private val receiver: Any) : (String, JSONObject, (JSONObject) -> Unit) -> Unit { override fun invoke(p1: String, p2: JSONObject, p3: (JSONObject) -> Unit) {
    (receiver as NativeModel).walletPayment(p1, p2, p3)

}}
