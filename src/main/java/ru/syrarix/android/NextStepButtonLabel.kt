/*
 * Builds the row content of a forward button: a centered caption picked from a shared stage
 * counter, an 8 dp gap, then an 18 dp forward arrow. The caption reads the MutableIntState during
 * composition, so a stage change made elsewhere recomposes it with the other text.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class NextStepButtonLabel(
    private val stageDelegate: MutableIntState,
) {
    @Composable
    @Suppress("LongMethod")
    operator fun RowScope.invoke() {
        // Stage 0 gives the first caption, and any other value gives the second. With fill =
        // false, a long caption can shrink to leave room for the arrow.
        Text(
            text = if (stageDelegate.intValue == 0) "Далее — описание и цена" else "Далее — проверка перед публикацией",
            modifier = Modifier.weight(1f, fill = false),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.width(8.dp))
        // The null contentDescription leaves the caption as the only spoken label.
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
