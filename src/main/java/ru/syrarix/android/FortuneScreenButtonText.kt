/*
 * Picks the single label shown inside the spin button from the current spin, refresh and cooldown
 * state, and draws it centred at 16sp in the button's row.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class FortuneScreenButtonText(
    private val refreshFailed: Boolean,
    private val action: JSONObject?,
    private val cooldown: Boolean,
    private val spinning: MutableState<Boolean>,
    private val missingResult: MutableState<Boolean>
) {
    @Composable
    fun Content(scope: RowScope) = with(scope) {
        // The branches are checked in a fixed priority: spin in progress, then unconfirmed result,
        // then failed refresh, then available action, then cooldown. For example, spinning true
        // with a non-null action still shows the spinning label. The last fallback appears only
        // when every flag is false and action is null.
        Text(
            text = if (spinning.value) {
                "Колесо вращается…"
            } else if (missingResult.value) {
                "Результат не подтверждён"
            } else if (refreshFailed) {
                "Сначала обновите состояние"
            } else if (action != null) {
                "Вращать бесплатно"
            } else if (cooldown) {
                "Следующее вращение позже"
            } else {
                "Вращение недоступно"
            },
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
