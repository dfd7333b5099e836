/*
 * Builds a click handler that clears keyboard focus, selects the given pack by its id and empties
 * the problem message.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal fun clearSelectionAction(
    focus: FocusManager,
    pack: StickerShopPack,
    selected: MutableState<String>,
    problem: MutableState<String>,
): () -> Unit {
    return { focus.clearFocus(); selected.value = pack.id; problem.value = "" }
}
