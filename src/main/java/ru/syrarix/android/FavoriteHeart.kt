/*
 * Draws a favorite toggle button whose heart animates whenever `selected` changes. Becoming
 * selected plays a double pulse. Becoming unselected plays a pop, then the filled heart splits
 * into two halves that drift apart and fade. Scale, fracture progress, the last seen selection and
 * a broken flag are remembered per `key`. A LaunchedEffect drives the two Animatables, and the
 * drawing code reads their values in graphicsLayer and Canvas lambdas.
 */
package ru.syrarix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

const val FAVORITE_BREAK_MILLIS = 430

@Composable
fun FavoriteHeart(
    key: Long,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier.size(48.dp),
    onClick: () -> Unit,
) {
    // State is tied to `key`, so a new key resets it. Because `previous` then starts equal to the
    // current `selected`, the effect returns early and no animation plays on first display.
    val scale = remember(key) { Animatable(1f) }
    val fracture = remember(key) { Animatable(0f) }
    val previous = remember(key) { mutableStateOf(selected) }
    val broken = remember(key) { mutableStateOf(false) }
    val highlight = MaterialTheme.colorScheme.primary
    val idle = MaterialTheme.colorScheme.onSurfaceVariant
    val contentDescription = if (selected) "Убрать из избранного" else "В избранное"

    // The effect restarts on each change of `key` or `selected`, and a restart cancels any
    // sequence still running. The snapTo calls below return scale and fracture to rest before the
    // new sequence starts.
    LaunchedEffect(key, selected) {
        if (selected == previous.value) return@LaunchedEffect
        previous.value = selected
        scale.snapTo(1f)
        fracture.snapTo(0f)
        // `broken` is true only while a deselection plays, and it switches the drawing to the
        // split-heart canvas.
        broken.value = !selected

        if (!selected) {
            // Pop the heart up first, then let the two halves fly apart.
            scale.animateTo(1.23f, tween(100))
            // Fracture goes from 0 to 1 over 275 ms after the 100 ms pop, so the split view lasts
            // about 375 ms before `broken` is cleared.
            fracture.animateTo(1f, tween(275))
            broken.value = false
            scale.snapTo(1f)
        } else {
            // The first pulse peaks at 1.25 and the second at 1.14. Each takes 110 ms up and 135
            // ms down, 490 ms in all.
            repeat(2) {
                scale.animateTo(if (it == 0) 1.25f else 1.14f, tween(110))
                scale.animateTo(1f, tween(135))
            }
        }
    }

    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.semantics { this.contentDescription = contentDescription },
    ) {
        Box(Modifier.size(19.dp), contentAlignment = Alignment.Center) {
            if (broken.value) {
                // This single filled-heart painter is drawn twice, once per half, each time
                // clipped to its own shard.
                val intactHeart = rememberVectorPainter(Icons.Outlined.Favorite)
                // The outline fades in as fracture rises, so when `broken` clears, the plain
                // outlined icon is already fully visible.
                Icon(
                    Icons.Outlined.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp).graphicsLayer { alpha = fracture.value },
                    tint = idle,
                )
                Canvas(
                    Modifier.size(19.dp).graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                    },
                ) {
                    val amount = fracture.value
                    val filter = ColorFilter.tint(highlight)
                    listOf(-1, 1).forEach { side ->
                        val startX = if (side < 0) 0f else size.width
                        // Each shard spans from its canvas edge (left for side -1, right for +1)
                        // to a zigzag crack whose x stays between 45% and 56% of the width.
                        val shard = Path().apply {
                            moveTo(startX, 0f)
                            lineTo(size.width * 0.51f, 0f)
                            lineTo(size.width * 0.45f, size.height * 0.38f)
                            lineTo(size.width * 0.56f, size.height * 0.53f)
                            lineTo(size.width * 0.46f, size.height * 0.69f)
                            lineTo(size.width * 0.51f, size.height)
                            lineTo(startX, size.height)
                            close()
                        }
                        // The clip comes after the translate and rotate, so it moves with its
                        // half. At amount 1 the left half shifts 29% of the width left and 16% of
                        // the height down and turns -20°, while the right half is mirrored.
                        withTransform({
                            translate(
                                left = side * amount * size.width * 0.29f,
                                top = amount * size.height * 0.16f,
                            )
                            rotate(side * amount * 20f, pivot = center)
                            clipPath(shard)
                        }) {
                            with(intactHeart) {
                                // Alpha is 1 minus amount, so at amount 0.5 each half is half
                                // transparent.
                                draw(size, alpha = (1f - amount).coerceIn(0f, 1f), colorFilter = filter)
                            }
                        }
                    }
                }
            } else {
                // At rest the ordinary icon shows, and scale carries the selection pulses.
                Icon(
                    imageVector = if (selected) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp).graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                    },
                    tint = if (selected) highlight else idle,
                )
            }
        }
    }
}
