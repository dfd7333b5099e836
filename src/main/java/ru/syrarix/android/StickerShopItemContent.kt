/*
 * Renders one row of a lazy list of sticker packs. The entry at the given index is split into a
 * pack and its stickers, and these are passed to StickerShopCard with a click handler. The
 * handler, StickerShopCardClick, holds the caller's focus manager and its selected and problem
 * states. A tap clears focus, sets the problem message to null and stores the pack in the selected
 * state.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

class StickerShopItemContent(
    private val items: List<Pair<StickerShopPack, List<ChatSticker>>>,
    private val focus: FocusManager,
    private val selected: MutableState<StickerShopPack?>,
    private val problem: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, since List access throws for any index outside that
        // range.
        val item: Pair<StickerShopPack, List<ChatSticker>> = this.items[index]
        val it: Pair<StickerShopPack, List<ChatSticker>> = item
        val pack: StickerShopPack = it.component1()
        val colors: List<ChatSticker> = it.component2()
        // Keyed on focus, selected and pack, so recomposing the same row keeps one handler
        // instance.
        val onClick = remember(this.focus, this.selected, pack) {
            StickerShopCardClick(this.focus, pack, this.selected, this.problem)
        }

        StickerShopCard(
            pack,
            colors,
            onClick
        )
    }
}

/** Opens a pack card: the search field loses focus, the last error is cleared and the pack opens. */
internal class StickerShopCardClick(
    private val focus: FocusManager,
    private val pack: StickerShopPack,
    private val selected: MutableState<StickerShopPack?>,
    private val problem: MutableState<String?>
) : () -> Unit {
    /**
     * After a tap, the problem state holds null and the selected state holds this pack.
     */
    override fun invoke() {
        focus.clearFocus()
        problem.value = null
        selected.value = pack
    }
}
