/*
 * Shows the cache size, a fill bar against quota when one exists, and the configured limit in a
 * padded column. Every value comes from the parameters, and busy is only read.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MediaStorageContent(
    bytes: Long,
    quota: Long?,
    limits: MediaCacheLimits,
    busy: MutableState<Boolean>,
    context: Context,
) {
    Column(
    Modifier
        .fillMaxWidth()
        .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)
) {
        Text(
            if (busy.value && bytes == 0L) "Считаем объём кэша…" else formatSize(context, bytes),
            style = MaterialTheme.typography.headlineMedium
        )
        // Without a positive quota no bar is drawn, which also keeps the division below from using
        // zero.
        if (quota != null && quota > 0L) {
            LinearProgressIndicator(
                progress = { (bytes.toFloat() / quota).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Text(
            if (limits.megabytes > 0) "Лимит ${limitLabel(limits.megabytes)}" else limitLabel(limits.megabytes),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
