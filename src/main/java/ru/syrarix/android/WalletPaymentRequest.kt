package ru.syrarix.android

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Forwards calls to walletPayment on the receiver. The receiver must be a NativeModel, or the cast
 * throws ClassCastException.
 */
private class WalletPaymentRequest(p0: Any) : @Suppress("DEPRECATION") FunctionReferenceImpl(3, p0, NativeModel::class.java, "walletPayment", "walletPayment(Ljava/lang/String;Lorg/json/JSONObject;Lkotlin/jvm/functions/Function1;)V", 0), (String, JSONObject, (JSONObject) -> Unit) -> Unit { override fun invoke(p1: String, p2: JSONObject, p3: (JSONObject) -> Unit) {
    (receiver as NativeModel).walletPayment(p1, p2, p3)

}}
