/*
 * Renders the heading item of the wallet payments list with a fixed subtitle. historyOnly chooses
 * the title: the receipts title for the history view, and the top-up title otherwise.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class WalletPaymentsHeading(private val historyOnly: Boolean) { @Composable operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {

    // Skipped only when bit 4 of changed is set, bit 0 is clear and the composer is skipping.
    if ((changed and 17) != 16 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(871886308, changed, -1, "ru.syrarix.android.WalletPaymentsScreen.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:78)")
        }
        // The trailing lambda is empty, so the heading adds no extra content of its own.
        ScreenHeading(if (historyOnly) "Пополнения и чеки" else "Пополнение кошелька", "Личный кошелёк") {}

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
