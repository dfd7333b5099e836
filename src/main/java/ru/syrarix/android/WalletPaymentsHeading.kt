package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Builds the screen heading. The history-only view gets the receipts title, and every other view
 * gets the top-up title.
 */
private class WalletPaymentsHeading(private val historyOnly: Boolean) : @Suppress("FunctionName") (LazyItemScope, Composer, Int) -> Unit { override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {

    if ((p3 and 17) != 16 || !p2.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(871886308, p3, -1, "ru.syrarix.android.WalletPaymentsScreen.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:78)")
        }
        // The trailing integer arguments are passed through unchanged.
        ScreenHeading(if (historyOnly) "Пополнения и чеки" else "Пополнение кошелька", "Личный кошелёк", null, null, false, ComposableSingletons.WalletPaymentsScreenKt.lambda_1870613118, p2, 196656, 28)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        p2.skipToGroupEnd()
    }
}}
