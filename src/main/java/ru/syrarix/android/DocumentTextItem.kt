/*
 * Holds a list of strings and one text style. Invoking it for an index draws that string as Text
 * for a lazy list item, and the index must lie within the list.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

private class DocumentTextItem(
    private val items: List<String>,
    private val style: TextStyle
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Text(items[index], style = style)
    }
}
