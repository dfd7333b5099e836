/*
 * Renders the link error message of the wallet payments list in the theme's error color. The text
 * comes from linkErrorState, a MutableState held outside this class and shared with its creator.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class WalletPaymentsLinkError(private val linkErrorState: MutableState<String>) { @Composable operator fun invoke(scope: LazyItemScope, composer: Composer = currentComposer, changed: Int = 0) {

    // Skipped only when bit 4 of changed is set, bit 0 is clear and the composer is skipping.
    if ((changed and 17) != 16 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(1976757545, changed, -1, "ru.syrarix.android.WalletPaymentsScreen.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:83)")
        }
        // Reading value during composition subscribes this item to the state. Any new message
        // written to linkErrorState therefore recomposes it with the new text.
        Text(linkErrorState.value, color = MaterialTheme.colorScheme.error)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
