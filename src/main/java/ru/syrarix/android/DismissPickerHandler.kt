/*
 * Runs as a pointer input handler: each gesture's down is shifted by the shared origin into the
 * bounds' coordinate space, and a completed tap outside both stored rectangles sets the shared
 * choosing flag to false.
 */
package ru.syrarix.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Closes the emoji picker when a tap lands outside both the picker and its toggle button.
internal class DismissPickerHandler(
    private val chatOriginDelegate: MutableState<Offset>,
    private val pickerBoundsDelegate: MutableState<Rect>,
    private val emojiButtonBoundsDelegate: MutableState<Rect>,
    private val choosingEmojiDelegate: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Initial pass and requireUnconsumed = false let this see every down before child
            // elements, even already consumed ones.
            val event = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Local position plus origin, e.g. origin (0,100) and tap (20,30) give (20,130) for
            // the bounds checks.
            val globalPosition = chatOriginDelegate.value + event.position
            if (
                globalPosition in pickerBoundsDelegate.value ||
                globalPosition in emojiButtonBoundsDelegate.value
            ) {
                return@awaitEachGesture
            }
            // Null means cancellation, so the picker stays open; only a real release closes it.
            waitForUpOrCancellation(pass = PointerEventPass.Initial)?.let {
                choosingEmojiDelegate.value = false
            }
        }
    }
}
