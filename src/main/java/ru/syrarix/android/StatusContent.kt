/*
 * Renders the status block: a title in the caller's colour, one message chosen from the spin and
 * refresh state, and a retry button after a failed refresh. The title, colour and failure flags
 * arrive as fixed values, while spinning, confirmedWin and model are read on every recomposition.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class StatusContent(
    private val statusTitle: String,
    private val statusForeground: Color,
    private val refreshFailed: Boolean,
    private val spinFailed: Boolean,
    private val model: NativeModel,
    private val spinning: MutableState<Boolean>,
    private val confirmedWin: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke() {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(statusTitle, color = statusForeground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                // The branches are tried in order, so an active spin hides any failure. While
                // spinning, the line depends on whether confirmedWin is set. Otherwise a failed
                // refresh comes before a failed spin, which shows model.error. The content's lead
                // text is used last.
                Text((when { spinning.value -> if (confirmedWin.value != null) "Результат подтверждён сервером." else "Дождитесь ответа сервера."; refreshFailed -> "Не удалось обновить состояние колеса. Ваш результат сохранён на этом экране."; spinFailed -> model.error; else -> text(model.content, "lead") })!!, color = statusForeground, fontSize = 13.sp, lineHeight = 18.sp)
                // Disabled while model.loading is true, so a second reload cannot start before the
                // first finishes.
                if (refreshFailed) TextButton({ model.reload() }, enabled = !model.loading) { Text("Повторить") }
            }
    }
}
