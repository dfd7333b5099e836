package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Draws the bold "18+" label in titleMedium style from the typography it was given. The body runs
 * unless the low bits of changed equal 2 and the composer is skipping; then the group is skipped.
 */
internal class WalletAgeCardLabel(private val typography: Typography) { @Composable operator fun invoke(composer: Composer = currentComposer, changed: Int = 0) {

    if ((changed and 3) != 2 || !composer.skipping) {
        if (isTraceInProgress()) {
            traceEventStart(1373018896, changed, -1, "ru.syrarix.android.WalletAgeCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WalletPaymentsScreen.kt:142)")
        }
        Text("18+", modifier = Modifier.padding(horizontal = 10.dp, vertical = 13.dp), fontWeight = FontWeight.Bold, style = typography.titleMedium)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}}
