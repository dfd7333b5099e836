/*
 * Shows the current form error as one Text in the theme's error color, and because it reads
 * formError.value, the text recomposes whenever that state changes.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FormErrorItem(
    private val formError: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            formError.value,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
