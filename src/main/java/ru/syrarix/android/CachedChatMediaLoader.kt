/*
 * Looks up cached chat media for whatever URL the state holds when load is called.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.runtime.State

private class CachedChatMediaLoader(
    private val context: Context,
    private val currentUrl: State<String>
) {
    suspend fun load(): ChatMediaFile? = cachedChatMedia(context, currentUrl.value)
}
