/*
 * Shows a small status line for the counters: a failure notice once `model.countersAttempted` is
 * true, otherwise an in-progress notice while they refresh.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.CountersStatusItem(model: NativeModel) {
    Text(
        text = if (model.countersAttempted) {
            "Не удалось обновить счётчики. Показаны последние данные."
        } else {
            "Обновляем счётчики…"
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
