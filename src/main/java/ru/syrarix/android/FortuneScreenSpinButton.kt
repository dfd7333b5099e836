/*
 * Renders the full-width spin button, decides when a spin may start, and on click resets the
 * shared spin state before handing the action to the model. Every state holder is a MutableState
 * passed in from outside, so writes made here are seen by any other item holding the same objects.
 * The label comes from FortuneScreenButtonText, built from the same flags.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class FortuneScreenSpinButton(
    private val action: JSONObject?,
    private val model: NativeModel,
    private val refreshFailed: Boolean,
    private val prizes: List<JSONObject>,
    private val spinning: MutableState<Boolean>,
    private val missingResult: MutableState<Boolean>,
    private val spinPrizes: MutableState<List<JSONObject>>,
    private val previousServerResult: MutableState<JSONObject?>,
    private val confirmedWin: MutableState<JSONObject?>,
    private val result: MutableState<JSONObject?>,
    private val showResult: MutableState<Boolean>,
    private val cooldown: Boolean
) {
    @Composable
    fun Content(scope: LazyItemScope) = with(scope) {
        // Every guard must pass: a non-null action, a model that is neither working nor loading,
        // no spin in flight, no unconfirmed result and no failed refresh. Any single failure
        // disables the button.
        val enabled = action != null && !model.working && !model.loading && !spinning.value && !missingResult.value && !refreshFailed
        // On click, the null check on action is repeated and the click is ignored if it fails. The
        // current prizes go into spinPrizes and model.fortuneResult goes into previousServerResult
        // before anything is reset. Then the win and result are cleared, spinning is set true, and
        // showResult and missingResult are set false. All of this happens before model.action
        // runs.
        Button(
            onClick = {
                val requestedAction = action ?: return@Button
                spinPrizes.value = prizes
                previousServerResult.value = model.fortuneResult
                confirmedWin.value = null
                spinning.value = true
                result.value = null
                showResult.value = false
                missingResult.value = false
                model.action(requestedAction)
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            enabled = enabled,
            shape = RoundedCornerShape(16.dp)
        ) {
            // The Button's RowScope is passed in so the label is laid out as the button's content
            // row.
            FortuneScreenButtonText(
                refreshFailed = refreshFailed,
                action = action,
                cooldown = cooldown,
                spinning = spinning,
                missingResult = missingResult
            ).apply {
                Content(this@Button)
            }
        }
    }
}
