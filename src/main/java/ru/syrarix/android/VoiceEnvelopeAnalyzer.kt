/*
 * Turns a voice file into a VoiceEnvelope and passes each duration reported during analysis to a
 * Compose state.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class VoiceEnvelopeAnalyzer(
    private val file: File,
    private val ready: MutableState<Boolean>,
    private val duration: MutableIntState
) {
    suspend fun analyze(): VoiceEnvelope = analyzeChatVoice(file) { milliseconds ->
        withContext(Dispatchers.Main) {
            if (!ready.value) duration.intValue = milliseconds
        }
    }
}
