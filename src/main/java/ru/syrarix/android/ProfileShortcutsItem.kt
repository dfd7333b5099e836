/*
 * Shows two equal-width shortcut cards side by side for active listings and balance, both
 * formatted through money. Values come from the summary JSON. When the summary lacks a balance
 * key, the balance comes from the legacy wallet state. That state is read during composition, so
 * changing it recomposes this item.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ProfileShortcutsItem(
    private val summary: JSONObject?,
    private val listings: ProfileLink,
    private val balance: ProfileLink,
    private val legacyWallet: State<JSONObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // IntrinsicSize.Min height combined with fillMaxHeight on each card makes both cards as
        // tall as the taller card's content.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With a null summary the dash placeholder is still passed through money.
            ProfileShortcut(listings, Modifier.weight(1f).fillMaxHeight(), money(summary?.let { it.text("active_listings", "—") } ?: "—"), "активных", true)
            // Without a balance in the summary, the legacy wallet's balance is shown.
            ProfileShortcut(balance, Modifier.weight(1f).fillMaxHeight(), money(if (summary == null || !summary.has("balance")) legacyWallet.value?.text("balance", "—") ?: "—" else summary.text("balance", "—")!!), "KD")
        }
    }
}
