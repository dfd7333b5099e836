/*
 * Full-width button that asks the model to reload, disabled while a load is in progress.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class FavoritesModelReloadButton(private val model: NativeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Read on each recomposition, so the button re-enables once loading ends.
        val enabled = !model.loading
        // reload is passed true on every tap; the lambda is remembered per model so it stays
        // stable.
        val reload: () -> Unit = remember(model) { { model.reload(true) } }
        OutlinedButton(
            onClick = reload,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            content = { Text("Обновить") },
        )
    }
}
