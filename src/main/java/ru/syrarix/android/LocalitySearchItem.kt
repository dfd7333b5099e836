/*
 * Renders the locality search field as a lazy-list item that reads and writes a MutableState query
 * owned by the caller. Typing stores the text cut to 150 characters. The trailing clear button
 * resets it to empty, and the keyboard's search action only clears focus.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

internal class LocalitySearchItem(
    private val query: MutableState<String>,
    private val focus: FocusManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Longer input is truncated, not rejected: pasting 200 characters keeps the first 150.
        val onQuery = remember(query) {
            { value: String -> query.value = value.take(150) }
        }
        val dismiss = remember(focus) { { focus.clearFocus() } }

        // When the query is empty, a 12dp spacer fills the trailing slot instead of the clear
        // button, so the button appears only once there is text to clear.
        CompactSearchField(
            value = query.value,
            onValueChange = onQuery,
            placeholder = "Поиск населённого пункта",
            trailing = {
                if (query.value.isEmpty()) Spacer(Modifier.width(12.dp)) else IconButton(onClick = { query.value = "" }) {
                Icon(Icons.Filled.Close, "Очистить", Modifier.size(18.dp))
                }
            },
            onSearch = dismiss,
        )
    }
}
