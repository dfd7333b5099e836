/*
 * Compose effect cleanup: on dispose, calls discardTemporary on the cached media file, if there is
 * one.
 */
package ru.syrarix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ChatAudioDisposer(
    private val cached: MutableState<ChatMediaFile?>
) : DisposableEffectResult {
    override fun dispose() {
        cached.value?.discardTemporary()
    }
}
