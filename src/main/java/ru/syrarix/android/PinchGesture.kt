/*
 * Watches pointer input on the initial pass and reports two-finger pinches. start receives the
 * centroid once, and scale then receives each zoom factor with the new centroid. The callbacks
 * arrive as State, so the latest lambdas are always called. The loop ends when every pointer has
 * lifted.
 */
package ru.syrarix.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitPinchGesture(
    start: State<(Offset) -> Unit>,
    scale: State<(Float, Offset) -> Unit>
) {
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var active = false
    var consuming = false
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressed = event.changes.count { it.pressed }
        if (pressed >= 2) {
            // Counts only fingers that were down in the previous event as well. A second finger's
            // first event has no earlier position to measure zoom from.
            val paired = event.changes.count { it.pressed && it.previousPressed }
            if (paired >= 2) {
                // Uses the previous positions, so start gets the centroid from before this event's
                // movement.
                val centroid = event.calculateCentroid(useCurrent = false)
                if (!active) {
                    start.value(centroid)
                    active = true
                }
                val zoom = event.calculateZoom()
                val pan = event.calculateCentroid()
                // Skips NaN, infinite and non-positive zoom factors, as well as events that
                // neither zoom nor move the centroid.
                if (zoom.isFinite() && zoom > 0f && (zoom != 1f || pan != centroid)) {
                    scale.value(zoom, pan)
                }
            }
            // Once a second finger has touched, every following event belongs to the pinch
            consuming = true
        }
        if (consuming) {
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
