/*
 * Shows the wheel inside a lazy list item by passing the shown segments, the current angle and the
 * spinning flag to TurboFortuneWheel. Because angle.value is read here, the item recomposes on
 * each animation frame.
 */
package ru.syrarix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class WheelItem(
    private val shown: List<JSONObject>,
    private val angle: Animatable<Float, AnimationVector1D>,
    private val spinning: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            TurboFortuneWheel(shown, angle.value, spinning.value)
    }
}
