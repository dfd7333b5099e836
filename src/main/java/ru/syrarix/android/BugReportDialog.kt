/*
 * Shows a dialog that collects a bug description, asks the model to build a report from it, then
 * sends that report in a coroutine and switches to a confirmation view with the returned ticket
 * number. The Send button builds a report from the trimmed text, the screen name and a request
 * key. On success it calls sendBugReport, which posts the report to the native API and reads its
 * ticket id. A sending flag disables every control and blocks dismissal while a send is in flight.
 * Most state is saveable, so it survives recreation, but the sending flag is not.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BugReportDialog(
    model: NativeModel,
    screen: String,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val description = rememberSaveable { mutableStateOf("") }
    // The same key is reused for every Send press until the text is edited after a build attempt,
    // so a retry of unchanged text keeps the same key.
    val requestId = rememberSaveable { mutableStateOf(requestKey()) }
    val buildAttempted = rememberSaveable { mutableStateOf(false) }
    val sentTicketId = rememberSaveable { mutableStateOf<Long?>(null) }
    // This is plain remember, so on recreation it restarts as false. A send launched in the old
    // scope is cancelled when that scope leaves composition.
    val sending = remember { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf("") }
    // Only the submitted text is trimmed. The length limit and the counter use the raw text,
    // spaces included.
    val trimmedDescription = description.value.trim()

    val dismiss = remember(onClose) {
        {
            // Back presses and outside taps do nothing while a send is running, so the coroutine
            // is not cut off by closing the dialog.
            if (!sending.value) onClose()
        }
    }

    AppAlertDialog(
        onDismissRequest = dismiss,
        icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
        title = {
            Text(
                if (sentTicketId.value == null) {
                    "Сообщить об ошибке"
                } else {
                    "Отчёт отправлен"
                }
            )
        },
        text = {
            val ticketId = sentTicketId.value
            if (ticketId != null) {
                Text("Спасибо за помощь! Номер обращения №$ticketId.")
            } else {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Опишите, что вы делали, чего ожидали и что произошло.")
                    // Any change that would exceed 5,000 characters is dropped whole. With 4,990
                    // characters, pasting 20 more leaves the field unchanged rather than
                    // truncating the paste.
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = {
                            if (it.length <= 5_000) {
                                // Editing after a build attempt starts a new request
                                if (buildAttempted.value) {
                                    requestId.value = requestKey()
                                    buildAttempted.value = false
                                }
                                description.value = it
                                // Any accepted edit clears the previous error, so a stale message
                                // never sits next to changed text.
                                error.value = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !sending.value,
                        label = { Text("Описание ошибки") },
                        supportingText = {
                            Text("${description.value.length} / 5000")
                        },
                        maxLines = 5,
                        minLines = 4
                    )
                    Text(
                        "К отчёту добавятся модель устройства, версии Android и приложения.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // An empty string means no error, so this check is the only thing that shows
                    // or hides the message.
                    if (error.value.isNotBlank()) {
                        Text(
                            error.value,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (sentTicketId.value == null) {
                // Building runs synchronously on the click. The attempt flag is set whether
                // building succeeds or fails, so either outcome makes the next edit rotate the
                // key.
                Button(
                    enabled = !sending.value,
                    onClick = {
                        val request =
                            model.buildBugReport(
                                trimmedDescription,
                                screen,
                                requestId.value
                            )
                        buildAttempted.value = true
                        request.onSuccess { report ->
                            sending.value = true
                            // The flag is raised before the coroutine starts, so the controls
                            // disable at once and a second click cannot launch a parallel send.
                            error.value = ""
                            scope.launch {
                                try {
                                    val ticketId = sendBugReport(report)
                                    // The flag is cleared before the ticket is stored. The Done
                                    // button therefore appears already enabled.
                                    sending.value = false
                                    sentTicketId.value = ticketId
                                } catch (cause: Exception) {
                                    sending.value = false
                                    // When the exception carries no message, a fixed fallback text
                                    // is shown instead.
                                    error.value = cause.message ?: "Не удалось отправить отчёт"
                                }
                            }
                        }.onFailure { cause ->
                            error.value = cause.message ?: "Не удалось подготовить отчёт"
                        }
                    }
                ) {
                    // The spinner replaces the label inside the same button, which is also
                    // disabled, so the button keeps its place.
                    if (sending.value) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.size(18.dp)
                        )
                    } else {
                        Text("Отправить")
                    }
                }
            } else {
                // After a successful send, this button closes the dialog directly and does not go
                // through the dismissal guard.
                Button(onClick = onClose, enabled = !sending.value) { Text("Готово") }
            }
        },
        dismissButton = {
            if (sentTicketId.value == null) {
                // Once a ticket exists, Cancel is hidden and only Done remains.
                TextButton(onClick = onClose, enabled = !sending.value) { Text("Отмена") }
            }
        }
    )
}

/** Sends a built report under its session and returns the support ticket number. */
suspend fun sendBugReport(report: BugReport): Long =
    NativeApi().call("bug.report", payload = report.payload, token = report.token).getLong("ticket_id")
