/*
 * Renders the owned-only filter as a full-width row of two single-choice segments that read and
 * write one shared MutableState flag.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal fun stickerShopFilterItem(
    ownedOnly: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The segments are emitted inside the row's scope, which SegmentedButton requires as its
        // receiver.
        StickerShopFilterSegments(ownedOnly)
    }
}

/** Two segments: every pack, or only the packs already bought. */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.StickerShopFilterSegments(ownedOnly: MutableState<Boolean>) {
    // Each pair holds the flag value its segment sets, and index with count 2 shapes the two outer
    // ends. Tapping the second segment writes true, which then marks it selected.
    listOf(false to "Все наборы", true to "Купленные").forEachIndexed { index, (owned, label) ->
        SegmentedButton(
            selected = ownedOnly.value == owned,
            onClick = { ownedOnly.value = owned },
            shape = SegmentedButtonDefaults.itemShape(index, 2),
        ) { Text(label) }
    }
}
