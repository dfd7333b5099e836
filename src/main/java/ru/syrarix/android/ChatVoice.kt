package ru.syrarix.android

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// A press longer than timeout starts hold recording; a short tap toggles recording instead.
private suspend fun PressGestureScope.awaitVoicePress(
    draft: ChatVoiceDraft,
    toggle: State<() -> Any?>,
    timeout: Long,
    beginHold: State<() -> Boolean>,
): Unit = coroutineScope {
    var held = false
    var started = false
    val timer = launch { delay(timeout); held = true; started = beginHold.value() }
    val released = tryAwaitRelease()
    timer.cancel()
    when {
        // A hold that fired but failed to start does nothing. A cancelled gesture after a started
        // hold discards the recording instead of finishing it.
        started -> if (released) draft.finish() else draft.clear()
        !held && released -> toggle.value()
    }
}
