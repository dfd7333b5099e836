package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Zero or negative missingKd counts as no shortfall, and without a selected plan the label carries
 * no price.
 */
@Composable
internal fun RowScope.VinCheckoutButtonLabel(missingKd: Long, selectedPlan: VinPlan?) {
    Text(checkoutButtonLabel(missingKd, selectedPlan))
}

// A short balance asks for a wallet top-up before the plan price is shown
private fun checkoutButtonLabel(missingKd: Long, selectedPlan: VinPlan?): String = when {
    missingKd > 0L -> "Пополнить кошелёк"
    selectedPlan != null -> "Продолжить · ${money(selectedPlan.price.toString())} KD"
    else -> "Продолжить"
}
