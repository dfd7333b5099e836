/*
 * Clears a media category off the main thread and stores the re-measured usage map into UI state.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears one category and refreshes displayed usage. */
internal suspend fun clearMediaCategory(context: Context, category: CachedMedia?, sizes: MutableState<Map<CachedMedia, Long>>, busy: MutableState<Boolean>) {
    try {
        // If clearing throws, sizes keep their old value, but finally still releases busy.
        sizes.value = withContext(Dispatchers.IO) { clearMediaCategoryIo(context, category) }
    } finally { busy.value = false }
}
