/*
 * Wraps StickerPackHeader for one pack as content for a lazy-list item.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun stickerPackHeaderItem(
    pack: StickerShopPack,
): @Composable LazyItemScope.() -> Unit = {
    StickerPackHeader(pack)
}
