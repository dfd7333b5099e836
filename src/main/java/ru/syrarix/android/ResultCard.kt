/*
 * Renders the card for a finished spin: a full-width rounded surface in the theme's primary
 * container colour with a small heading, the prize title read from the win JSON, and a button. The
 * card only reads win. Its one effect is setting the shared showResult flag, so whichever
 * composable observes that state decides how the prize is shown.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class ResultCard(
    private val win: JSONObject,
    private val showResult: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), MaterialTheme.colorScheme.primaryContainer) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text("Результат вращения", color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 12.sp)
                    Text(text(win, "title", "Ваш приз"), color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
                    // Sets the flag to true rather than toggling it, so repeated taps leave it
                    // true. Clearing it is up to whoever holds the state.
                    TextButton(onClick = { showResult.value = true }) { Text("Показать приз") }
                }
            }
    }
}
