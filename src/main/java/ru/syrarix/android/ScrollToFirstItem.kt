/*
 * Jumps the held list to index 0 at once, without animation, from a coroutine.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToFirstItem(
    private val listState: LazyListState,
) {
    suspend operator fun CoroutineScope.invoke() {
        listState.scrollToItem(0)
    }
}
