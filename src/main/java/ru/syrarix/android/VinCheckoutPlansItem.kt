/*
 * Renders the package-selection block of the checkout list from state the caller has already
 * computed: plans, wallet balance, shortfall and the selected plan. Tapping a card only writes
 * that plan's count into selectedCount, so the caller must derive selectedPlan from it and rebuild
 * this item before the selection shows. The purchase button picks one of three paths: a shortfall
 * starts a top-up, an unknown balance triggers a wallet check, and otherwise the plan goes into
 * planToConfirm for the caller to confirm.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class VinCheckoutPlansItem(
    private val plans: List<VinPlan>,
    private val typography: Typography,
    private val colors: ColorScheme,
    private val balance: Long?,
    private val missingKd: Long,
    private val selectedPlan: VinPlan?,
    private val model: NativeModel,
    private val manualVin: MutableState<String?>,
    private val planToConfirm: MutableState<VinPlan?>,
    private val data: JSONObject,
    private val selectedCount: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Item() {
        // The one-report price is the baseline for savings; it is null when no plan has count 1,
        // which hides the savings hint and passes null to every card.
        val singlePrice = plans.firstOrNull { it.count == 1 }?.price
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HorizontalDivider()
            Text("Выберите пакет", style = typography.titleLarge, fontWeight = FontWeight.Bold)
            if (singlePrice != null && plans.size > 1) {
                Text(
                    "Экономия по сравнению с покупкой по одному отчёту.",
                    style = typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.selectableGroup(),
            ) {
                plans.forEach { plan ->
                    VinPackageCard(
                        plan = plan,
                        singlePrice = singlePrice,
                        selected = plan == selectedPlan,
                        enabled = !model.working,
                    ) {
                        selectedCount.intValue = plan.count
                    }
                }
            }
            if (balance != null) {
                Text("Баланс кошелька: ${money(balance.toString())} KD", style = typography.bodyMedium, color = colors.onSurfaceVariant)
            }
            // Only a positive shortfall counts; the same test sends the button down the top-up
            // path.
            if (missingKd > 0) {
                Text("Для покупки не хватает ${money(missingKd.toString())} KD.", style = typography.bodyMedium, color = colors.error)
            }
            Button(
                {
                    // The button is disabled with no selected plan, so this return only satisfies
                    // the nullable type.
                    val plan = selectedPlan ?: return@Button
                    // Top up when short, check the wallet when the balance is unknown, otherwise ask to confirm.
                    if (missingKd > 0L) {
                        model.topUpForVin(plan.count, manualVin.value)
                    } else if (balance == null) {
                        // If the fetched balance is below the price, nothing happens here; for
                        // example, a balance of 400 against a price of 500 leaves planToConfirm
                        // unchanged.
                        model.checkVinWalletBalance { currentBalance ->
                            if (currentBalance >= plan.price) {
                                planToConfirm.value = plan
                            }
                        }
                    } else {
                        planToConfirm.value = plan
                    }
                },
                modifier = vinButton,
                enabled = selectedPlan != null && !model.working,
            ) {
                VinCheckoutButtonLabel(missingKd, selectedPlan)
            }
            // optInt returns 0 when retention_days is absent, so in that case only the first
            // sentence is shown.
            val retentionDays = data.optInt("retention_days")
            Text(
                if (retentionDays > 0) {
                    "Проверки в пакете бессрочны. Готовый отчёт хранится $retentionDays дней."
                } else {
                    "Проверки в пакете бессрочны."
                },
                style = typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}
