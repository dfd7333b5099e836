/*
 * Renders the checkout item of the wallet payments list: a button that switches to payment
 * history, then the order details wired to the model. Payment actions reach model.walletPayment
 * through WalletPaymentRequest. Opening a checkout link stores openLink's Boolean result in
 * openedCheckoutState, which the caller shares. model.working disables the history button and is
 * also passed to the details.
 */
package ru.syrarix.android

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

internal class WalletPaymentsCheckout(private val model: NativeModel, private val order: JSONObject, private val openLink: (Uri?) -> Boolean, private val openedCheckoutState: MutableState<Boolean>) { @Composable operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {

    if ((changed and 17) != 16 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(-1015915054, changed, -1, "ru.syrarix.android.WalletPaymentsScreen.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:86)")
        }
        // replace = true swaps the current page for the history view instead of adding a new page
        // on top. The button stays disabled while the model is working.
        TextButton({ model.navigate(paymentPage(historyOnly = true), replace = true) }, enabled = !model.working) { Text("История платежей") }
        // Checkout links are only opened for the payment provider hosts
        WalletPaymentDetails(order, model.working, WalletPaymentRequest(model), openLink, { raw -> openedCheckoutState.value = openLink(paymentLink(raw, setOf("yoomoney.ru", "yookassa.ru"))) })

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
