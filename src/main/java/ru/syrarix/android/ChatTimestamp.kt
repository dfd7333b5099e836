package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Equality compares both the day and the time text.
 */
data class ChatTimestamp(val day: LocalDate, val time: String)

/** The day chip above the first message of a day: "Сегодня", "Вчера" or the date. */
@Composable
fun TimestampChip(timestamp: ChatTimestamp) {
    Text(
        chatDayLabel(timestamp.day),
        Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}
