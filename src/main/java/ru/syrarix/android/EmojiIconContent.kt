/*
 * Draws the emoji toggle icon for the input bar, and reads one shared boolean state to pick both
 * its spoken label and its tint.
 */
package ru.syrarix.android

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Кнопка-смайлик в панели ввода; пока выбор эмодзи открыт, подсвечивается основным цветом. */
internal class EmojiIconContent(
    private val choosingEmoji: MutableState<Boolean>,
    private val colors: ColorScheme,
) {

    @Composable
    operator fun invoke() {
        // Reading choosingEmoji.value here makes Compose redraw the icon whenever that state
        // changes, so the label and the color switch together. The icon only shows the state and
        // sets no click handler of its own.
        Icon(
            painterResource(R.drawable.kd_chat_emoji), if (choosingEmoji.value) "Закрыть эмодзи" else "Эмодзи", Modifier.size(22.dp),
            tint = if (choosingEmoji.value) colors.primary else colors.onSurfaceVariant,
        )
    }
}
