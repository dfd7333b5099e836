/*
 * Places two settings entries with a divider between them into a column. One goes to the workspace
 * coupons destination, and the other opens the payment page with historyOnly set to true.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.WalletScreenSettingsContent(model: NativeModel) {
    SettingsItem(
        title = "Купоны",
        icon = R.drawable.ic_profile_ticket,
        onClick = { model.navigate(Destination("workspace", "coupons")) }
    )
    SettingsDivider()
    SettingsItem(
        title = "Пополнения и чеки",
        icon = R.drawable.kd_chat_document,
        onClick = { model.navigate(paymentPage(historyOnly = true)) }
    )
}
