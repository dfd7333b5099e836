/*
 * Draws a full-width button in a lazy grid item that calls model.reload(true) and is disabled
 * while model.loading is true, so taps are ignored during that time.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ReloadItem(
    private val model: NativeModel,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        val enabled = !model.loading
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onClick = { model.reload(true) },
            content = { Text("Ещё") },
        )
    }
}
