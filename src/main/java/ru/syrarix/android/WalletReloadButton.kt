/*
 * Outlined reload button for a lazy list row that calls model.reload(true) on click and is
 * disabled while model.loading is true.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WalletReloadButton(model: NativeModel) {
    OutlinedButton(
        onClick = remember(model) { { model.reload(true) } },
        enabled = !model.loading,
    ) {
        ReloadButtonLabel()
    }
}

@Composable
internal fun RowScope.ReloadButtonLabel() {
    Text("Обновить")
}
