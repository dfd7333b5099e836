/*
 * Confirm button for clearing cached media: it closes the confirmation, marks the page busy and
 * launches the clear in the given scope.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MediaStoragePageClearButton(
    scope: CoroutineScope,
    context: Context,
    category: CachedMedia?,
    confirmClear: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    sizes: MutableState<Map<CachedMedia, Long>>
) {
    // busy is set before launching so the rows disable at once; clearMediaCategory resets it when
    // done.
    TextButton(onClick = {
        confirmClear.value = false; busy.value = true
        scope.launch { clearMediaCategory(context, category, sizes, busy) }
    }) { Text(stringResource(R.string.clear)) }
}
