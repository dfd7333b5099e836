/*
 * Shows a notice for the case where a spin got no server result, with a button that clears that
 * flag and asks the model to reload its status. missingResult is a shared MutableState, so
 * clearing it here also changes the spin button and its label, which read the same object.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FortuneScreenMissingResultItem(
    private val model: NativeModel,
    private val missingResult: MutableState<Boolean>
) {
    @Composable
    fun Content(scope: LazyItemScope) = with(scope) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Сервер не вернул результат. Обновите статус, чтобы проверить состояние вращения.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // The flag is cleared before reload() is called, which lifts the missingResult block
            // on the spin button straight away. This button is disabled while model.loading is
            // true, so it cannot start a reload while one is already running.
            TextButton(
                onClick = { missingResult.value = false; model.reload() },
                enabled = !model.loading
            ) { Text("Обновить статус") }
        }
    }
}
