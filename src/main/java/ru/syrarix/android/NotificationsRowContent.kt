package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NotificationsRowContent(
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<Long>>,
    private val model: NativeModel,
    private val filter: NotificationFilter,
    private val idle: Boolean,
    private val deleting: MutableState<Set<Long>>,
    private val colors: ColorScheme,
) {
    @Composable operator fun invoke() = Row(Modifier.fillMaxWidth().padding(end = 10.dp), Arrangement.Start, Alignment.CenterVertically) {
        IconButton({ selecting.value = !selecting.value; selection.value = emptySet() }) { Icon(Icons.Outlined.Close, "Отменить выбор") }
        Text("Выбрано: ${selection.value.size}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        val archive = filter == NotificationFilter.Archive
        TextButton({
            model.applyAction(selection.value, if (archive) NotificationAction.Restore else NotificationAction.Archive)
            selecting.value = false
            selection.value = emptySet()
        }, enabled = idle && selection.value.isNotEmpty(), contentPadding = PaddingValues(horizontal = 8.dp)) { Text(if (archive) "Вернуть" else "В архив") }
        IconButton({ deleting.value = selection.value }, enabled = idle && selection.value.isNotEmpty()) { Icon(Icons.Outlined.Delete, "Удалить выбранные", tint = colors.error.copy(alpha = if (idle && selection.value.isNotEmpty()) 1f else 0.38f)) }
    }
}
