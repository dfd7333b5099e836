/*
 * Holds a square avatar crop as a zoom level plus x and y fractions of the leftover space, and
 * updates it from pinch and drag gestures. side and origin turn this state into a square in image
 * pixels. transform applies a gesture so the image point under the pinch focus stays in place.
 */
package ru.syrarix.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal data class AvatarCrop(val zoom: Float = 1f, val x: Float = .5f, val y: Float = .5f) {
    /**
     * At zoom 1 the square spans the short edge; for example, 800×600 at zoom 2 gives 300, and the
     * result is never below 1.
     */
    fun side(image: ImageBitmap) = (minOf(image.width, image.height) / zoom).toInt().coerceAtLeast(1)

    /**
     * x and y place the square within the unused width and height; for example, width 800, side
     * 300 and x .5 give 250.
     */
    fun origin(image: ImageBitmap, side: Int) = IntOffset(
        ((image.width - side) * x).roundToInt(),
        ((image.height - side) * y).roundToInt(),
    )

    fun transform(image: ImageBitmap, diameter: Float, focus: Offset, pan: Offset, scale: Float): AvatarCrop {
        val next = copy(zoom = (zoom * scale).coerceIn(1f, 4f))
        val baseSide = side(image)
        val side = next.side(image)
        return next.copy(
            x = position(side, baseSide, diameter, x, image.width, focus.x, pan.x),
            y = position(side, baseSide, diameter, y, image.height, focus.y, pan.y),
        )
    }

    /**
     * Solves for the fraction that keeps the focus point, measured from the middle of a view
     * diameter wide, under the finger after zooming and panning, then clamps it to 0..1. When the
     * square fills that axis there is no space left, so it returns .5.
     */
    private fun position(
        side: Int,
        baseSide: Int,
        diameter: Float,
        fraction: Float,
        imageSide: Int,
        center: Float,
        pan: Float,
    ) = (imageSide - side)
        .takeIf { it != 0 }
        ?.let { free ->
            (
                ((imageSide - baseSide) * fraction + baseSide * (center / diameter + .5f) -
                    side * ((center + pan) / diameter + .5f)) / free
                ).coerceIn(0f, 1f)
        } ?: .5f
}
