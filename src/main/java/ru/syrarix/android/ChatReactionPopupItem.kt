/*
 * Draws one 44 dp tappable reaction cell, marked selected for accessibility when chosen. The glyph
 * is drawn with reactionArt artwork when that returns non-null, otherwise as AnimatedEmoji text,
 * both driven by a shared cycle value offset by index.
 */
package ru.syrarix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ChatReactionPopupItem(
    private val enabled: Boolean,
    private val onReaction: (String) -> Unit,
    private val chosen: Boolean,
    private val glyph: String,
    private val cycle: State<Float>,
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    // Tapping the current reaction again sends an empty reaction to remove it.
                    onClick = { onReaction(if (chosen) "" else glyph) },
                )
                .semantics { selected = chosen },
            contentAlignment = Alignment.Center,
        ) {
            // Offsets the shared cycle by 0.055 per index and wraps with % 1f, so neighbouring
            // cells animate out of step; e.g. cycle 0.95 at index 2 gives 1.06 % 1 = 0.06.
            val progress = { (cycle.value + index * 0.055f) % 1f }
            val art = reactionArt(glyph)

            if (art != null) {
                ChatReactionArt(art, progress, Modifier.size(35.dp), glyph)
            } else {
                AnimatedEmoji(glyph, progress, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}
