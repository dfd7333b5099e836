/*
 * Builds the trailing content for the section search field. It shows a clear button while the
 * query holds non-whitespace text and a fixed 12dp gap otherwise.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchClearButtonContent(private val sectionQuery: MutableState<String>) {
    @Composable
    operator fun invoke() {
        if (sectionQuery.value.isNotBlank()) {
            // Writing an empty string into the shared query state also empties the field bound to
            // it and swaps this button for the gap on recomposition.
            IconButton(onClick = { sectionQuery.value = "" }) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
    }
}
