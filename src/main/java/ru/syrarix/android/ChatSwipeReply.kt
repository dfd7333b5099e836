/*
 * Wraps a chat bubble so that a horizontal drag slides it sideways and shows a circular hint, and
 * releasing past 64dp calls onReply. The pointer loop writes the raw finger offset into dragX.
 * Composition turns dragX into a progress value clamped to -1..1, which moves both the hint and
 * the bubble. Every way the gesture can end sets dragX back to zero.
 */
package ru.syrarix.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sign

@Composable
fun ChatSwipeToReply(
    onReply: (() -> Unit)?,
    bubble: Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The pointerInput block is keyed only on thresholdPx, so reading through this state lets it
    // call the latest onReply without restarting the gesture.
    val reply by rememberUpdatedState(onReply)
    val thresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    val ltr = LocalLayoutDirection.current == LayoutDirection.Ltr
    val dragX = remember { mutableFloatStateOf(0f) }
    // At density 2 the threshold is 128px, so a 64px drag gives 0.5 and a 300px drag clamps to 1.
    val unitProgress = (dragX.floatValue / thresholdPx).coerceIn(-1f, 1f)
    // The animation snaps while dragging so the bubble tracks the finger; the 150ms tween only
    // runs as dragX returns to zero.
    val progress by animateFloatAsState(
        targetValue = unitProgress,
        animationSpec = if (dragX.floatValue == 0f) tween(150) else snap(),
        label = "quote-swipe"
    )
    // Without a reply callback no gesture handling is installed, so the bubble never moves.
    val swipeModifier = if (onReply == null) {
        Modifier
    } else {
        Modifier.pointerInput(thresholdPx) {
            try {
                awaitEachGesture {
                    // Accepting an already-consumed down lets tracking start even when inner
                    // content handled the press.
                    val first = awaitFirstDown(requireUnconsumed = false)
                    val slop = viewConfiguration.touchSlop
                    // Direction of the swipe once it is recognised as horizontal; 0 while undecided.
                    var sign = 0f
                    while (true) {
                        val change = awaitPointerEvent().changes.singleOrNull()
                        // A second finger, a different pointer, or consumption by another handler
                        // cancels the swipe.
                        if (change == null || change.id != first.id || change.isConsumed) {
                            dragX.floatValue = 0f
                            return@awaitEachGesture
                        }
                        val delta = change.position.x - first.position.x
                        val crossY = abs(change.position.y - first.position.y)
                        if (sign == 0f) {
                            // Give the gesture up when it is released early or turns mostly vertical.
                            if (!change.pressed || crossY > slop && abs(delta) < crossY * 1.35f) {
                                dragX.floatValue = 0f
                                return@awaitEachGesture
                            }
                            // With an 8px slop, a move of 20px across and 10px down locks the
                            // direction, since 20 > 13.5. A move of 12px across and 10px down is
                            // given up above, since 12 < 13.5.
                            if (abs(delta) > slop && abs(delta) > crossY * 1.35f) sign = sign(delta)
                        }
                        if (sign != 0f) {
                            // Only movement in the locked direction counts.
                            dragX.floatValue = (delta * sign).coerceAtLeast(0f) * sign
                            // Consuming the change keeps enclosing scrollers from also reacting to
                            // the drag.
                            change.consume()
                            // Reply fires only on release at or past the threshold, which is
                            // checked before the reset below.
                            if (!change.pressed && abs(dragX.floatValue) >= thresholdPx) reply?.invoke()
                        }
                        if (!change.pressed) {
                            dragX.floatValue = 0f
                            return@awaitEachGesture
                        }
                    }
                }
            } finally {
                // This also clears the offset when the coroutine is cancelled by a threshold
                // change or by leaving composition.
                dragX.floatValue = 0f
            }
        }
    }
    Box(modifier = swipeModifier) {
        // The hint stays hidden until the drag covers about 2dp (3% of 64dp).
        if (abs(progress) > 0.03f) {
            // Pointer x is physical, so this flip keeps the hint on the side the bubble moves away
            // from in both layout directions.
            val side = if ((progress > 0f) == ltr) Alignment.CenterStart else Alignment.CenterEnd
            Box(Modifier.matchParentSize(), contentAlignment = side) {
                Surface(
                    modifier = Modifier
                        .size(28.dp)
                        .graphicsLayer { alpha = abs(progress) },
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {}
            }
        }
        // The bubble moves at most 40dp for 64dp of finger travel. The bubble modifier comes after
        // the translation, so its background moves with it.
        Box(
            modifier = Modifier
                .graphicsLayer { translationX = progress * 40.dp.toPx() }
                .then(bubble),
            content = content
        )
    }
}
