/*
 * Downloads the media at the URL the state currently holds, passing m4a, ogg and webm as the
 * allowed extensions. The result is stored in a shared reference, so the caller reads it after
 * download returns.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private class ChatMediaDownloader(
    private val downloaded: Ref.ObjectRef<ChatMediaFile?>,
    private val context: Context,
    private val currentUrl: State<String>
) {
    /**
     * Being a CoroutineScope extension lets the callback call ensureActive on this scope.
     */
    suspend fun CoroutineScope.download() {
        downloaded.element = downloadChatMedia(
            context,
            currentUrl.value,
            setOf("m4a", "ogg", "webm")
        ) {
            // Aborts the download once the coroutine is cancelled
            ensureActive()
        }
    }
}
