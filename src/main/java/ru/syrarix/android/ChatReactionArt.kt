/*
 * Draws five animated chat reactions as vector art on a Compose Canvas. reactionArt maps an emoji
 * glyph to a ReactionArt case. ChatReactionArt fits a 100×100 design square into its canvas, reads
 * the phase from the progress lambda and sends it to one drawer per case. Each drawer takes a sine
 * or cosine of 2π·2·phase, so that motion repeats twice while phase runs from 0 to 1. The paths
 * and brushes at file level are built once and reused on every frame.
 */
package ru.syrarix.android

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Контур ладони в собственных координатах, начало — у основания пальцев.
private val palm = Path().apply {
    // drawPalm fills and strokes this same path for both hands, and clappingHands mirrors it for
    // the right hand.
    moveTo(-12f, 27f)
    cubicTo(-15f, 18f, -23f, 12f, -23f, 5f)
    cubicTo(-24f, 0f, -21f, -2f, -18f, 1f)
    lineTo(-13f, 8f)
    lineTo(-17f, -13f)
    cubicTo(-18f, -18f, -12f, -20f, -10f, -16f)
    lineTo(-7f, -3f)
    lineTo(-10f, -24f)
    cubicTo(-11f, -30f, -4f, -31f, -2f, -26f)
    lineTo(1f, -6f)
    lineTo(0f, -30f)
    cubicTo(0f, -36f, 8f, -36f, 9f, -30f)
    lineTo(9f, -7f)
    lineTo(12f, -24f)
    cubicTo(13f, -30f, 20f, -28f, 19f, -22f)
    lineTo(16f, 5f)
    cubicTo(16f, 14f, 9f, 19f, 7f, 27f)
    close()
}

/**
 * This is an open curve, so drawPalm only strokes it and never fills it.
 */
private val palmCrease = Path().apply {
    moveTo(-12f, 9f)
    quadraticTo(-6f, 6f, -2f, 16f)
}

/**
 * The start and end y are in design units, because the brush is used inside the scaled transform.
 * The face circle spans y 11 to 77 when centerY is 44.
 */
private val faceBrush = Brush.verticalGradient(
    listOf(Color(0xFFFFE26A), Color(0xFFFFB62D)),
    startY = 12f,
    endY = 78f,
)

private val faceInk = Color(0xFF6B3619)

/**
 * The gradient runs over the flame's height in design units, from a tip near y 5 to 13 down to a
 * base at y 91.
 */
private val flameBrush = Brush.verticalGradient(
    listOf(Color(0xFFFFCB43), Color(0xFFFF4F20)),
    startY = 11f,
    endY = 92f,
)

/**
 * The match is exact string equality, so any other glyph returns null. This includes the same
 * emoji followed by a skin-tone modifier.
 */
internal fun reactionArt(glyph: String): ReactionArt? = when (glyph) {
    "👏" -> ReactionArt.Clap
    "🔥" -> ReactionArt.Fire
    "😂" -> ReactionArt.Laugh
    "😢" -> ReactionArt.Cry
    "😮" -> ReactionArt.Surprise
    else -> null
}

/**
 * `progress` оборачивается в лямбду, чтобы фаза считалась в момент отрисовки,
 * а не при рекомпозиции.
 */
@Composable
internal fun ChatReactionArt(
    art: ReactionArt,
    progress: () -> Float,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // The semantics node is added only when a description is given. Otherwise the canvas keeps the
    // caller's modifier unchanged.
    val canvasModifier = if (contentDescription != null) {
        modifier.semantics { this.contentDescription = contentDescription }
    } else {
        modifier
    }
    Canvas(modifier = canvasModifier) {
        // Рисунок задан в квадрате 100×100 и вписывается по центру.
        val unit = size.minDimension / 100f
        // With a 200×120 canvas, unit is 1.2, dx is (200 − 120) / 2 = 40 and dy is 0, so the
        // square is centred horizontally.
        val dx = (size.width - unit * 100f) / 2f
        val dy = (size.height - unit * 100f) / 2f
        translate(dx, dy) {
            // Scaling pivots on the already translated origin, so the design square's top-left
            // corner stays at (dx, dy).
            withTransform({ scale(unit, unit, pivot = Offset.Zero) }) {
                // Phase is passed on without clamping. The trig terms give the same picture at
                // phase 0 and phase 1.
                val phase = progress()
                when (art) {
                    ReactionArt.Clap -> clappingHands(phase)
                    ReactionArt.Laugh, ReactionArt.Cry, ReactionArt.Surprise ->
                        animatedFace(art, phase)
                    ReactionArt.Fire -> flickeringFire(phase)
                }
            }
        }
    }
}

private fun DrawScope.clappingHands(phase: Float) {
    // Ладони сходятся и расходятся дважды за цикл; правая — зеркальная копия левой.
    val meet = 0.5f - 0.5f * cos(2.0 * PI * 2 * phase).toFloat()
    val apart = 1f - meet
    val leftX = 50f - (12f + 13f * meet)
    val rightX = 50f + (12f + 13f * meet)
    val y = 62f + 4f * meet
    val angle = 14f - 31f * meet

    translate(leftX, y) { withTransform({ rotate(angle, Offset.Zero) }) { drawPalm(false) } }
    translate(rightX, y) {
        // The mirror is applied outside the rotation, so the same angle turns the right hand the
        // opposite way and the two hands stay symmetric.
        withTransform({ scale(-1f, 1f, pivot = Offset.Zero) }) {
            withTransform({ rotate(angle, Offset.Zero) }) { drawPalm(true) }
        }
    }

    // Небольшой всплеск, пока ладони разведены сильнее всего.
    val burst = ((apart - 0.82f) / 0.18f).coerceIn(0f, 1f)
    // burst climbs from 0 at apart 0.82 to 1 at apart 1. For example, meet 0.09 gives apart 0.91
    // and burst 0.5.
    if (burst > 0f) {
        val spark = Color(0xFFF4A018).copy(alpha = burst)
        drawLine(spark, Offset(50f, 15f), Offset(50f, 5f), strokeWidth = 4f, cap = StrokeCap.Round)
        drawLine(spark, Offset(40f, 18f), Offset(33f, 11f), strokeWidth = 4f, cap = StrokeCap.Round)
        drawLine(spark, Offset(60f, 18f), Offset(67f, 11f), strokeWidth = 4f, cap = StrokeCap.Round)
    }
}

private fun DrawScope.drawPalm(front: Boolean) {
    // Only the mirrored right hand passes true and gets the lighter fill.
    drawPath(palm, Color(if (front) 0xFFFFD15D else 0xFFFFB848))
    drawPath(palm, Color(0xFFB66A14), style = Stroke(width = 2f))
    drawPath(palmCrease, Color(0xFFBA751A), style = Stroke(width = 2f, cap = StrokeCap.Round))
}

private fun DrawScope.animatedFace(art: ReactionArt, phase: Float) {
    // Only Laugh uses wave to bob the face up and down, by ±3 units. Cry uses it for its mouth and
    // Surprise for the size of its mouth.
    val wave = sin(2.0 * PI * 2 * phase).toFloat()
    val centerY = 44f + if (art == ReactionArt.Laugh) 3f * wave else 0f

    drawCircle(faceBrush, radius = 33f, center = Offset(50f, centerY))
    drawCircle(Color(0xFFD99123), radius = 33f, center = Offset(50f, centerY), style = Stroke(width = 2f))

    val eyeY = centerY - 4f
    val mouthY = centerY + 13f
    // Stroked shapes are collected in lash: the eye arcs, plus the mouth for Cry. They are all
    // stroked once at the end, while the ovals are drawn at once.
    val lash = Path()
    for (eyeX in listOf(36f, 64f)) {
        when (art) {
            ReactionArt.Laugh -> {
                lash.moveTo(eyeX - 6f, eyeY + 2f)
                lash.quadraticTo(eyeX, eyeY - 8f, eyeX + 5f, eyeY + 2f)
            }
            ReactionArt.Cry -> {
                // The sign flips between the left eye and the right eye, so the two brow arcs
                // mirror each other.
                val tilt = (if (eyeX < 50f) 1f else -1f) * 2f
                lash.moveTo(eyeX - 7f, eyeY - 6f + tilt)
                lash.quadraticTo(eyeX, eyeY - 7f, eyeX + 6f, eyeY - 10f - tilt)
                drawOval(faceInk, Offset(eyeX - 2.6f, eyeY), Size(5.2f, 8f))
            }
            else -> {
                // Быстрое мигание в конце цикла.
                val eyeHeight = if (phase in 0.84f..0.93f) 1.8f else 7f
                // Offsetting by (7 − eyeHeight) / 2 keeps a blinking eye centred on the open eye's
                // midline. A height of 1.8 shifts it down by 2.6.
                drawOval(faceInk, Offset(eyeX - 3.5f, eyeY + (7f - eyeHeight) / 2f), Size(7f, eyeHeight))
            }
        }
    }
    when (art) {
        ReactionArt.Laugh -> {
            val chin = Path().apply {
                moveTo(37f, mouthY - 5f)
                quadraticTo(50f, mouthY - 2f, 63f, mouthY - 5f)
                cubicTo(61f, mouthY + 14f, 40f, mouthY + 14f, 37f, mouthY - 5f)
            }
            drawPath(chin, faceInk)
            drawLine(Color(0xFFFFFBEE), Offset(40f, mouthY - 2f), Offset(60f, mouthY - 2f), strokeWidth = 3f, cap = StrokeCap.Round)
        }
        ReactionArt.Cry -> {
            lash.moveTo(40f, mouthY + 4f)
            // The control point follows wave, so the arched mouth deepens and flattens with the
            // animation.
            lash.quadraticTo(50f, mouthY - 6f - 2f * wave, 60f, mouthY + 4f)
        }
        else -> {
            // wave 1 gives radius 4 and wave −1 gives radius 8. The oval is 1.44·radius wide and
            // 2·radius tall around x 50.
            val radius = 4f + 4f * (0.5f - 0.5f * wave)
            drawOval(faceInk, Offset(50f - radius * 0.72f, mouthY - radius), Size(radius * 1.44f, radius * 2f))
        }
    }
    drawPath(lash, faceInk, style = Stroke(width = 3.2f, cap = StrokeCap.Round))

    if (art == ReactionArt.Cry || art == ReactionArt.Laugh) {
        val laugh = art == ReactionArt.Laugh
        // Each tear's lifecycle wraps twice per cycle, and the second tear is offset by 0.39. At
        // phase 0.3 the two lifecycles are 0.6 and 0.99. The fall grows with the square of
        // lifecycle, so tears speed up. Opacity stays at 1 until a lifecycle of about 0.83, then
        // fades to 0 at 1.
        repeat(2) { index ->
            val lifecycle = ((phase * 2f) + index * 0.39f) % 1f
            val spreadX = if (laugh) 19f + lifecycle * 15f else 14f + lifecycle * 2f
            val fallY = eyeY + 8f + lifecycle * lifecycle * (if (laugh) 22f else 46f)
            drawTear(
                at = Offset(if (index == 0) 50f - spreadX else 50f + spreadX, fallY),
                width = 5.5f - 2f * lifecycle,
                opacity = (1f - lifecycle).times(6f).coerceAtMost(1f),
            )
        }
    }
}

/**
 * Builds a drop whose tip is 1.45·width above the point at and whose sides reach ±width. A
 * highlight circle is drawn left of centre, and both take the given opacity.
 */
private fun DrawScope.drawTear(at: Offset, width: Float, opacity: Float) {
    val drop = Path().apply {
        moveTo(at.x, at.y - width * 1.45f)
        cubicTo(at.x + width * 0.35f, at.y - width * 0.75f, at.x + width, at.y, at.x + width, at.y + width * 0.35f)
        cubicTo(at.x + width, at.y + width * 1.45f, at.x - width, at.y + width * 1.45f, at.x - width, at.y + width * 0.35f)
        cubicTo(at.x - width, at.y, at.x - width * 0.35f, at.y - width * 0.75f, at.x, at.y - width * 1.45f)
        close()
    }
    drawPath(drop, Color(0xFF25AAEF).copy(alpha = opacity))
    drawCircle(
        Color(0xFFB9ECFF).copy(alpha = opacity),
        radius = width * 0.28f,
        center = at - Offset(width * 0.3f, 0f),
    )
}

private fun DrawScope.flickeringFire(phase: Float) {
    val flicker = sin(2.0 * PI * 2 * phase).toFloat()
    val top = 9f + flicker * 4f
    // The tip swings between x 42 and 62 and between y 5 and 13. Both ends of the outline meet at
    // the tip, so the path stays closed.
    val center = 52f + flicker * 10f
    val outer = Path().apply {
        moveTo(center, top)
        cubicTo(center + 2f, 28f, 74f, 28f, 74f, 50f)
        quadraticTo(80f, 45f, 79f, 37f)
        cubicTo(103f, 71f, 76f, 91f, 54f, 91f)
        cubicTo(23f, 91f, 6f, 72f, 22f, 44f)
        quadraticTo(22f, 54f, 32f, 55f)
        cubicTo(27f, 36f, center - 4f, 36f, center, top)
        close()
    }
    drawPath(outer, flameBrush)
    val lick = Path().apply {
        // The inner tongue moves opposite to the outer tip, by up to 5 units.
        val licker = 54f - flicker * 5f
        moveTo(licker, 42f)
        cubicTo(54f, 57f, 71f, 62f, 71f, 73f)
        cubicTo(71f, 95f, 30f, 95f, 34f, 72f)
        quadraticTo(37f, 63f, 43f, 60f)
        quadraticTo(43f, 67f, 49f, 69f)
        quadraticTo(46f, 59f, licker, 42f)
        close()
    }
    drawPath(lick, Color(0xFFFFEA84))

    // The ember rises twice per cycle, from (71, 34) to (81, 9). Along the way its radius shrinks
    // from 3 to 2 and its alpha from 0.85 to 0.
    val ember = (phase * 2f) % 1f
    val emberX = 71f + ember * 10f
    val emberY = 34f - ember * 25f
    drawCircle(
        Color(0xFFFFAD2D).copy(alpha = (1f - ember) * 0.85f),
        radius = 3f - ember,
        center = Offset(emberX, emberY),
    )
}
