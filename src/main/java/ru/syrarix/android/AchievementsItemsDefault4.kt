/*
 * Renders one award row for each lazy-list index; clicking a row stores that award in the shared
 * opened state.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AchievementsItemsDefault4(
    private val items: List<Award>,
    private val opened: MutableState<Award?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val award = items[index]
        // Remembered per award, so recomposition reuses the same click callback until the award at
        // this index changes.
        val onOpen = remember(award) { OpenAwardAction(award = award, opened = opened) }
        AwardRow(award = award, onClick = onOpen)
    }
}
