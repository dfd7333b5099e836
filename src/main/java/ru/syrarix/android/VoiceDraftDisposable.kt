/*
 * Clears the voice draft when its DisposableEffect leaves composition or restarts.
 */
package ru.syrarix.android

import androidx.compose.runtime.DisposableEffectResult

class VoiceDraftDisposable(
    private val voice: ChatVoiceDraft,
) : DisposableEffectResult {
    override fun dispose() {
        voice.clear()
    }
}
