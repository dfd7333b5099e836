/*
 * Draws the round control of a voice message as a 35dp box holding either a small spinner or a
 * play/pause icon, both tinted with the scheme's onPrimary colour. The active and failed flags and
 * the shared ready state choose which one shows. Because ready is read during composition, the
 * indicator recomposes when that state flips.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private class ChatAudioIndicator(
    private val active: Boolean,
    private val failed: Boolean,
    private val colors: ColorScheme,
    private val ready: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Box(Modifier.size(35.dp), contentAlignment = Alignment.Center) {
            // The spinner shows only while playback is active but not yet ready; a failure drops
            // back to the icon instead.
            if (active && !ready.value && !failed) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp).semantics {
                        contentDescription = "Загрузка голосового"
                    },
                    color = colors.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                // Active shows pause and inactive shows play, whether or not loading failed.
                Icon(
                    painter = painterResource(if (active) R.drawable.kd_chat_pause else R.drawable.kd_chat_play),
                    contentDescription = if (active) "Пауза" else "Воспроизвести голосовое",
                    modifier = Modifier.size(18.dp),
                    tint = colors.onPrimary
                )
            }
        }
    }
}
