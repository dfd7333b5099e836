/*
 * Shows a date header row in a lazy list. The label comes from chatDayLabel, which is given the
 * header's date and the reference day.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal class ViewedDateHeader(
    private val date: LocalDate,
    private val today: LocalDate,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both dates are fixed when the header is built. The label is therefore worked out again
        // from the same pair on each recomposition, and it keeps the stored today value.
        Text(
            chatDayLabel(date, today),
            Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
