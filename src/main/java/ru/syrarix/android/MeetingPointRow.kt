/*
 * Renders the row for a chosen meeting point: a pin icon, the address and a button that clears the
 * choice. The address comes from the point passed in when the row is built. Clearing writes null
 * into the shared meeting state, so whatever watches that state decides whether the row appears
 * again.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Плашка выбранной точки встречи: иконка, адрес, кнопка сброса. */
internal class MeetingPointRow(
    private val model: NativeModel,
    private val meeting: MutableState<ChatMeetingPoint?>,
    private val selected: ChatMeetingPoint,
) {

    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pin is decoration only, so it has no content description.
            Icon(
                painterResource(R.drawable.kd_chat_pin),
                null,
                Modifier.size(18.dp),
            )
            // A blank or whitespace-only address falls back to a fixed label. weight(1f) gives the
            // text all the width the icon and button leave free, and long addresses wrap to at
            // most two lines.
            Text(
                selected.address.ifBlank { "Место встречи" },
                Modifier
                    .weight(1f)
                    .padding(start = 6.dp),
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            // The button is disabled while model.working is true. Clearing resets only the shared
            // state and leaves selected unchanged.
            TextButton(
                onClick = { meeting.value = null },
                enabled = !model.working,
            ) { Text("✕") }
        }
    }
}
