/*
 * Offers a retry button that calls `model.reload` with `force` set, asking the model to check
 * again.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ReloadButtonItem(model: NativeModel) {
    OutlinedButton(onClick = { model.reload(force = true) }) {
        Text("Проверить снова")
    }
}
