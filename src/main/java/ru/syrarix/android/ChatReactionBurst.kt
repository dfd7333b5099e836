/*
 * Plays a one-shot reaction animation centred on a given point. A single Animatable runs linearly
 * from 0 to 1 and then calls onFinished. If reactionArt returns art for the glyph, ChatReactionArt
 * draws it with a lift, a scale and a fade taken from that progress; otherwise EmojiBurst draws
 * the glyph with four accent marks fanning upward. Progress is read inside graphicsLayer blocks,
 * so each frame updates only layer properties. Because remember and LaunchedEffect are keyed on
 * glyph, a new glyph restarts the animation.
 */
package ru.syrarix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Local, bounded entry animation for quick and emoji reactions. */
@Composable
fun ChatReactionBurst(
    glyph: String,
    position: Offset,
    modifier: Modifier,
    onFinished: () -> Unit,
) {
    val art = reactionArt(glyph)
    val progress = remember(glyph) { Animatable(0f) }
    LaunchedEffect(glyph) {
        progress.animateTo(
            1f,
            tween(
                durationMillis = if (art != null) 1_080 else 730,
                easing = LinearEasing,
            ),
        )
        // This runs only after animateTo completes; if the effect is cancelled by a glyph change
        // or by leaving composition, the cancellation skips this call.
        onFinished()
    }
    // The empty semantics block hides the burst from accessibility services.
    Box(modifier.clearAndSetSemantics { }, contentAlignment = Alignment.TopStart) {
        Box(
            Modifier
                .absoluteOffset {
                    // Subtracting 28dp, half of the 56dp box, centres the box on position.
                    IntOffset(
                        (position.x.roundToInt() - 28.dp.roundToPx()),
                        (position.y.roundToInt() - 28.dp.roundToPx()),
                    )
                }
                .size(56.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (art != null) {
                ChatReactionArt(
                    art,
                    { progress.value },
                    Modifier
                        .size(53.dp)
                        .graphicsLayer {
                            val p = progress.value
                            // The lift peaks at 1 when p is 0.5, so the art rises 28dp and scales
                            // from 0.72 to 1.07 before settling back.
                            val lift = sin(p * PI).toFloat()
                            translationY = -28.dp.toPx() * lift
                            val spring = 0.72f + lift * 0.35f
                            scaleX = spring
                            scaleY = spring
                            // The art reaches full opacity by p of about 0.07 and fades over the
                            // last sixth; at p = 0.9 the alpha is 0.6.
                            alpha = min(min(p * 14f, (1f - p) * 6f), 1f)
                        },
                )
            } else {
                EmojiBurst(glyph) { progress.value }
            }
        }
    }
}

@Composable
private fun EmojiBurst(glyph: String, progress: () -> Float) {
    // Glyphs without an entry fall back to a ✦ accent with a spread of 28 and no tilt.
    val effect = reactionEffects[glyph] ?: ReactionEffect("✦", 28f, 0f)
    Box(contentAlignment = Alignment.Center) {
        // The four angles are 25, 68, 111 and 154 degrees, all in the upper half arc.
        repeat(4) { index ->
            val angle = ((25 + index * 43) * PI / 180.0)
            Text(
                effect.accent,
                Modifier.graphicsLayer {
                    val p = progress()
                    // Each mark starts 0.045 later than the previous one and travels over 0.75 of
                    // the progress; index 3 runs from p = 0.135 to 0.885.
                    val appear = ((p - index * 0.045f) / 0.75f).coerceIn(0f, 1f)
                    // This quadratic ease-out slows each mark as it reaches full spread.
                    val ease = 1f - (1f - appear) * (1f - appear)
                    translationX = (cos(angle).toFloat() * effect.spread * ease).dp.toPx()
                    // The sine is negated because screen y grows downward, so the marks fly
                    // upward.
                    translationY = (-sin(angle).toFloat() * effect.spread * ease).dp.toPx()
                    // Alpha peaks near appear = 1/7 and falls to 0 as appear reaches 1.
                    alpha = min(appear * 7f, 1f) * (1f - appear)
                    // At full ease, rotations range from -42 degrees for index 0 to +42 degrees
                    // for index 3.
                    rotationZ = (index - 1.5f) * ease * 28f
                    val s = 0.65f + ease * 0.35f
                    scaleX = s
                    scaleY = s
                },
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        Text(
            glyph,
            Modifier.graphicsLayer {
                val p = progress()
                val pulse = sin(p * PI).toFloat()
                // Only ❤️ gets two extra oscillations, and the pulse factor damps them to zero at
                // both ends.
                val heartbeat = if (glyph == "❤️") sin(p * PI * 4f).toFloat() * 0.18f * pulse else 0f
                translationY = -22.dp.toPx() * pulse
                rotationZ = effect.tilt * sin(p * PI * 2f).toFloat()
                // Scale grows from 0.55 to 1.33 at p = 0.5, where the heartbeat term is 0.
                val s = 0.55f + pulse * 0.78f + heartbeat
                scaleX = s
                scaleY = s
                alpha = min(min(p * 11f, (1f - p) * 4f), 1f)
            },
            fontSize = 32.sp,
            maxLines = 1,
        )
    }
}

private val reactionEffects = mapOf(
    "👍" to ReactionEffect("✨", 30f, -14f),
    "❤️" to ReactionEffect("♥️", 32f, 0f),
    "🙏" to ReactionEffect("✧", 26f, 5f),
)

/**
 * Math.PI is a Double, which is why the sine results are converted with toFloat.
 */
private const val PI = Math.PI
