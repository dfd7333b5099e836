/*
 * Draws a prize wheel in Jetpack Compose from a list of JSON prize objects, turned by an angle the
 * caller supplies. TurboFortuneWheel first paints the backdrop, then the rim, one coloured sector
 * per prize and the divider lines. Over that it lays the per-prize labels, a centre hub and a
 * fixed pointer at the top. Each prize's kind comes from fortuneKind, which picks both the label
 * text and the FortunePrizeIcon drawable. The wheel keeps no state: rotation and the spinning flag
 * are parameters, so any animation has to come from the caller.
 */
package ru.syrarix.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.sin

/**
 * Blues that alternate light and dark; sectors take index % 6, so with 8 prizes sectors 6 and 7
 * reuse the first two colours.
 */
val fortuneColors = listOf(
    Color(0xFF2168BA),
    Color(0xFF142F54),
    Color(0xFF225AA4),
    Color(0xFF163961),
    Color(0xFF1D609D),
    Color(0xFF18417A)
)

/**
 * An explicit non-blank "kind" wins; otherwise a body ending in " KD" (for example "500 KD") gives
 * "kd", and anything else gives "discount".
 */
fun JSONObject.fortuneKind(): String =
    text("kind").ifBlank { if (text("body").endsWith(" KD")) "kd" else "discount" }

@Composable
fun FortunePrizeIcon(kind: String, color: Color, modifier: Modifier) {
    // "kd" has no drawable, so it is drawn as a circle tinted at 18% alpha of the colour, with the
    // letters in full colour.
    if (kind == "kd") {
        Box(modifier.background(color.copy(alpha = .18f), CircleShape), contentAlignment = Alignment.Center) {
            Text("KD", color = color, fontSize = 9.sp, fontWeight = FontWeight.Black)
        }
    } else {
        // Unknown kinds, "discount" included, fall back to the gift icon; the null content
        // description leaves the icon out of accessibility.
        Icon(
            painterResource(
                when (kind) {
                    "vin_report" -> R.drawable.kd_chat_document
                    "free_service" -> R.drawable.ic_promotion_raise
                    else -> R.drawable.ic_gift
                }
            ),
            null,
            modifier,
            tint = color
        )
    }
}

@Composable
fun TurboFortuneWheel(prizes: List<JSONObject>, angle: Float, spinning: Boolean) {
    // Font scale counts toward the choice of label style further down, so that enlarged system
    // text does not crowd the sectors.
    val scale = LocalDensity.current.fontScale
    // Degrees per prize: 6 prizes give 60°. An empty list gives an infinite float rather than an
    // exception, and every per-prize loop then runs zero times.
    val sector = 360f / prizes.size

    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF07182F), Color(0xFF153D78), Color(0xFF0B2452))))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // Background glow with faint diagonal stripes
        Canvas(Modifier.matchParentSize()) {
            drawRect(
                Brush.radialGradient(
                    listOf(Color(0x69648FFF), Color.Transparent),
                    radius = size.minDimension * 0.52f
                )
            )
            // Eight slanted lines spaced a fifth of the width apart, starting at x = -0.4·width,
            // so their slant carries them across the whole box.
            repeat(8) { index ->
                val x = size.width * (index - 2) / 5
                drawLine(Color(0x227AC7FF), Offset(size.height * 0.64f + x, 0f), Offset(x, size.height), 1.dp.toPx())
            }
        }
        // Supplies maxWidth, which scales the label offsets and the hub; the width is capped at
        // 250 dp and the box is kept square.
        BoxWithConstraints(
            Modifier
                .widthIn(max = 250.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the children's semantics, so the individual
                    // labels are not read; only the prize count and the spin state are announced.
                    contentDescription = "Колесо фортуны. Призов: ${prizes.size}. Полный список под колесом."
                    stateDescription = if (spinning) "Вращается" else "Остановлено"
                },
            Alignment.Center
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Radii are fractions of the shorter side; on a 250 dp square they come to about
                // 122.5 dp for the rim, 111 dp for the disc and 103 dp for the sectors.
                val radius = size.minDimension * .49f
                val discRadius = size.minDimension * .444f
                val sectorRadius = size.minDimension * .413f
                drawCircle(Color(0xFF081323), radius)
                drawCircle(Color(0xFF3B5068), radius - 2.dp.toPx(), style = Stroke(2.dp.toPx()))
                // Ring of 54 short tick arcs around the rim
                val tickRadius = radius - size.minDimension * .015f
                val topLeft = Offset(center.x - tickRadius, center.y - tickRadius)
                val tickSize = Size(tickRadius * 2f, tickRadius * 2f)
                // 54 ticks sit 360/54 ≈ 6.67° apart, each 2.8° long, leaving gaps between them.
                repeat(54) { index ->
                    drawArc(
                        Color(0xFF30435C),
                        startAngle = index * (360f / 54),
                        sweepAngle = 2.8f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = tickSize,
                        style = Stroke(size.minDimension * .015f)
                    )
                }
                drawCircle(Color(0xFF759AC2), discRadius + 2.dp.toPx())
                drawCircle(Color(0xFFD8EAFF), discRadius)
                val sectorTopLeft = Offset(center.x - sectorRadius, center.y - sectorRadius)
                val sectorSize = Size(sectorRadius * 2f, sectorRadius * 2f)
                // Arc angles run clockwise from three o'clock, so -90 moves zero to the top.
                // Subtracting half a sector centres sector 0 under the pointer at angle 0: with 6
                // prizes it spans -120° to -60°. A positive angle turns the wheel clockwise.
                prizes.indices.forEach { index ->
                    drawArc(
                        color = fortuneColors[index % fortuneColors.size],
                        startAngle = -90f - sector / 2f + index * sector + angle,
                        sweepAngle = sector,
                        useCenter = true,
                        topLeft = sectorTopLeft,
                        size = sectorSize
                    )
                }
                // Dividers use the same start angles as the sectors; a single prize fills the
                // whole circle, so no border is drawn.
                if (prizes.size > 1) prizes.indices.forEach { index ->
                    val lineAngle = Math.toRadians(
                        (-90f - sector / 2f + index * sector + angle).toDouble()
                    )
                    val lineEnd = Offset(
                        center.x + cos(lineAngle).toFloat() * sectorRadius,
                        center.y + sin(lineAngle).toFloat() * sectorRadius
                    )
                    drawLine(Color(0xAFD8EAFF), center, lineEnd, .8f.dp.toPx())
                }
                // A thin dark ring just inside the sector edge sets the coloured area off from the
                // light disc.
                drawCircle(
                    Color(0x55051934),
                    sectorRadius - .9f.dp.toPx(),
                    style = Stroke(1.8f.dp.toPx())
                )
            }
            // Icon-and-text labels need at most 8 prizes, a font scale below 1.3 and at least 200
            // dp of width. Failing that, up to 16 prizes get numbers only, and more than 16 get no
            // labels.
            val largeLabels = prizes.size <= 8 && scale < 1.3f && maxWidth >= 200.dp
            val compactLabels = !largeLabels && prizes.size <= 16
            if (largeLabels || compactLabels) {
                prizes.forEachIndexed { index, prize ->
                    val labelAngle = Math.toRadians((index * sector - 90f + angle).toDouble())
                    val kind = prize.fortuneKind()
                    val label = when {
                        !largeLabels -> (index + 1).toString()
                        kind == "kd" -> prize.text("body")
                        kind == "vin_report" -> "VIN"
                        kind == "free_service" -> when (prize.text("service")) {
                            "bump" -> "Поднятие"
                            "vip" -> "Приоритет"
                            "highlight" -> "Выделение"
                            else -> "Услуга"
                        }
                        else -> "Скидка"
                    }
                    // The Column is centred in the box, so the offset moves its centre 28% of the
                    // width out from the wheel's centre along the label angle.
                    Column(
                        Modifier.offset(
                            x = maxWidth * .28f * cos(labelAngle).toFloat(),
                            y = maxWidth * .28f * sin(labelAngle).toFloat()
                        ),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Compact number labels drop the icon to save room.
                        if (largeLabels) FortunePrizeIcon(kind, Color.White, Modifier.size(16.dp))
                        Text(
                            label,
                            color = Color.White,
                            fontSize = 10.sp,
                            maxLines = 1,
                            lineHeight = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // The hub is 21.4% of the width across; padding between the two backgrounds leaves a 3
            // dp light ring around the gradient.
            Box(
                Modifier
                    .size(maxWidth * .214f)
                    .clip(CircleShape)
                    .background(Color(0xFFD8EAFF))
                    .padding(3.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0xFF2B65B0), Color(0xFF091A34))
                        ),
                        CircleShape
                    ),
                Alignment.Center
            ) {
                Text("KD", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }
            // Downward-pointing triangle marking the winning sector
            Canvas(Modifier.align(Alignment.TopCenter).size(width = 22.dp, height = 26.dp)) {
                // The top edge spans the full width and the tip sits at the bottom centre,
                // pointing into the sector under it.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2f, size.height)
                    close()
                }
                // The gradient runs from pale at the top to orange at the tip.
                drawPath(path, Brush.verticalGradient(listOf(Color(0xFFFFF1AD), Color(0xFFF9AC39))))
            }
        }
    }
}
