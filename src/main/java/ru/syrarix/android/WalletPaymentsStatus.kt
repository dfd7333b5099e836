/*
 * Renders the payment status item of the wallet payments list, choosing one of three branches from
 * the flags in data. With payments enabled and adult confirmed, it shows the payment form. With
 * payments disabled, it shows an unavailable notice. With payments enabled but no adult flag, it
 * shows the age card, which sends the user to the workspace age page.
 */
package ru.syrarix.android

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

internal class WalletPaymentsStatus(private val data: JSONObject, private val model: NativeModel, private val openLink: (Uri?) -> Boolean) { @Composable operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {

    if ((changed and 17) != 16 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(-1022384466, changed, -1, "ru.syrarix.android.WalletPaymentsScreen.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:95)")
        }
        // optBoolean reads a missing flag as false, so data without "enabled" always lands in the
        // unavailable branch.
        if (data.optBoolean("enabled") && data.optBoolean("adult")) {
            // The form gets the "offer" object when present and otherwise falls back to the whole
            // data object. Submitting calls model.walletPayment with the "create" action.
            WalletPaymentForm(data.optJSONObject("offer") ?: data, model.working, {
            var offer = text(data, "offer");
            // Site-relative offer paths are resolved against the site host
            if (offer.startsWith("/") && !offer.startsWith("//")) offer = "https://app-site.example" + offer
            openLink(paymentLink(offer, setOf("app-site.example")))
        }, { model.walletPayment("create", it) })
        } else if (!data.optBoolean("enabled")) {
            Text("Онлайн-пополнение сейчас недоступно.")
        } else {
            // The age card's button is enabled only while the model is not working.
            WalletAgeCard(!model.working, { model.navigate(Destination("workspace", "age")) })
        }

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
