/*
 * Renders the label of the payment form's submit button. The demo wording is shown when mode is
 * exactly "demo", and the preparation wording for any other mode.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class WalletPaymentButtonText(private val mode: String) { @Composable operator fun invoke(scope: RowScope, composer: Composer = currentComposer, changed: Int = 0) {

    // The body is skipped only when bit 4 of changed is set, bit 0 is clear and the composer is
    // skipping. Any other combination draws the label again.
    if ((changed and 17) != 16 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(-1353042150, changed, -1, "ru.syrarix.android.WalletPaymentForm.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:198)")
        }
        // The comparison is exact and case-sensitive, so any other spelling selects the
        // preparation label.
        Text(if (mode == "demo") "Продолжить в демо" else "Подготовить платёж")

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
