/*
 * Renders the payment amount line as a composable: a converted total when the entered amount is
 * valid, otherwise the allowed ruble range from min to max. Rendering is skipped when the low bits
 * of changed equal 2 and the composer is skipping.
 */
package ru.syrarix.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

internal class WalletPaymentAmountText(private val valid: Boolean, private val rubles: Int?, private val data: JSONObject, private val min: Int, private val max: Int) { @Composable operator fun invoke(composer: Composer = currentComposer, changed: Int = 0) {

    if ((changed and 3) != 2 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(-1089990973, changed, -1, "ru.syrarix.android.WalletPaymentForm.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:185)")
        }
        // rubles must be non-null whenever valid is true. The product is taken in Long so large
        // amounts don't overflow Int, and a missing "rate" reads as 0. For example, 500 rubles at
        // rate 3 passes "1500" to money.
        Text(if (valid) money((rubles!!.toLong() * data.optInt("rate")).toString()) + " KD" else "От $min до $max ₽")

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
