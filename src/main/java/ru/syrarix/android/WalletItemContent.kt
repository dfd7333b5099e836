/*
 * Draws one wallet row in a lazy list: it casts the item at the index to a JSONObject and gives
 * the row a click action that writes that wallet into the shared selected state.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

private class WalletItemContent(
    private val items: List<Any?>,
    private val selected: MutableState<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(owner: LazyItemScope, i: Int) {
        val wallet = items[i] as JSONObject
        // Keyed on both the state and the wallet, so the click lambda is rebuilt only when one of
        // them changes.
        val onClick = remember(selected, wallet) { walletSelectAction(wallet, selected) }
        WalletEntry(wallet, onClick)
    }
}

/** Selects the given wallet operation, which opens its details. */
internal fun walletSelectAction(wallet: JSONObject, selected: MutableState<Any?>): () -> Unit = { selected.value = wallet }
