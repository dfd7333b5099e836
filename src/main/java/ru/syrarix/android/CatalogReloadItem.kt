/*
 * Renders a full-width outlined button that asks the model to reload and is disabled while the
 * model reports loading.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class CatalogReloadItem(private val model: NativeModel) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Read during composition, so the button reflects model.loading as of the last
        // composition.
        val enabled = !model.loading
        OutlinedButton(
            onClick = { model.reload(true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            Text("Обновить")
        }
    }
}
