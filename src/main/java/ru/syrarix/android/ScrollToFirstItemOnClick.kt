/*
 * Snaps the held list to its first item without animation, and must be called from a coroutine.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToFirstItemOnClick(
    private val listState: LazyListState,
) {
    suspend operator fun CoroutineScope.invoke() {
        listState.scrollToItem(0)
    }
}
