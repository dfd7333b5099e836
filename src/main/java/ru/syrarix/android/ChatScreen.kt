package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file shows one part of the chat screen's top-level functions: history paging,
// text field edits, attachment clearing, the composer field and its text style.
// Members used here but declared in other parts:
// fun messageOf(state: MutableState<TextFieldValue>): TextFieldValue
// fun setMessage(state: MutableState<TextFieldValue>, value: TextFieldValue)
// fun setAttachmentPath(state: MutableState<String>, s: String)
// fun historyWindowOf(state: MutableState<JSONObject?>): JSONObject?
// fun setHistoryWindow(state: MutableState<JSONObject?>, window: JSONObject)
// fun isHistoryWindowLoading(state: MutableState<Boolean>): Boolean
// fun setHistoryWindowLoading(state: MutableState<Boolean>, value: Boolean)
// fun setHistoryIssue(state: MutableState<String>, s: String)
internal fun loadPreviousInWindow(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    threadWindow: MutableState<JSONObject?>,
    model: NativeModel,
    status: MutableState<String>,
) {
    // Skips the request while a previous page is still loading.
    if (isHistoryWindowLoading(loading)) return
    val window = historyWindowOf(threadWindow) ?: return
    // An empty window has no oldest row to page back from, so nothing is requested.
    val oldest = rows(window).firstOrNull() ?: return
    val before = oldest.optLong("id")
    scope.launch {
        setHistoryWindowLoading(loading, true)
        setHistoryIssue(status, "")
        try {
            val next = model.fetchChatThreadPage(before = before)
            // Merge only if the window was not replaced while the page was loading.
            if (historyWindowOf(threadWindow) === window) {
                // Older rows go first. distinctBy keeps the first row per id, so the fetched copy
                // wins on overlap: page [1,2,3] plus window [3,4] gives [1,2,3,4], with row 3
                // taken from the page.
                val merged = rows(next) + rows(window)
                setHistoryWindow(
                    threadWindow,
                    copyJson(window)
                        .put(
                            "items",
                            JSONArray(merged.distinctBy { it.optLong("id") })
                        )
                        .put("more", next.optBoolean("more")),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being shown as a
            // history error by the catch below.
            throw error
        } catch (error: Exception) {
            setHistoryIssue(
                status,
                error.message ?: "Не удалось загрузить историю."
            )
        } finally {
            // The flag is cleared after success, error or cancellation alike; otherwise the guard
            // above would block every later page.
            setHistoryWindowLoading(loading, false)
        }
    }
}
private fun currentLong(value: MutableLongState): Long = value.longValue
internal fun intRectOf(state: MutableState<IntRect>): IntRect = state.value
private fun append(
    prefix: String,
    maxLength: Int,
    message: MutableState<TextFieldValue>,
    text: String,
): Boolean {
    val next = prefix + text
    // Nothing changes when the result would exceed maxLength; the caller gets false.
    if (next.length > maxLength) return false
    setMessage(message, TextFieldValue(next, TextRange(next.length)))
    return true
}

private fun insertEmoji(
    maxLength: Int,
    message: MutableState<TextFieldValue>,
    emoji: String,
) {
    val value = messageOf(message)
    val before = value.selection.min
    // min/max order the bounds even when the selection was made backwards, and the selected text
    // is replaced by the emoji.
    val after = value.selection.max
    val combined = value.text.replaceRange(before, after, emoji).toString()
    if (combined.length <= maxLength) {
        // The caret lands right after the emoji: "ab" with 1..2 selected and a 2-char emoji gives
        // "aEE" with the caret at 3. Too long an insert is dropped silently.
        setMessage(message,
            TextFieldValue(combined, TextRange(before + emoji.length)),
        )
    }
}

/**
 * Удаляет текущее черновое фото [uri], если оно есть, и очищает [path].
 */
private fun clearAttachment(
    uri: Uri?,
    context: Context,
    path: MutableState<String>,
) {
    uri?.let { clearChatCameraPhoto(context, it) }
    setAttachmentPath(path, "")
}


@Composable
internal fun ChatComposerField(
    message: TextFieldValue,
    onMessageChange: (TextFieldValue) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    hint: String,
) {
    val colors = MaterialTheme.colorScheme
    val style = chatTextStyle()
    BasicTextField(
        value = message,
        onValueChange = onMessageChange,
        enabled = enabled,
        maxLines = 4,
        cursorBrush = SolidColor(colors.primary),
        modifier = modifier.semantics { contentDescription = hint },
        textStyle = style.copy(color = colors.onSurface),
        decorationBox = { field ->
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(min = 38.dp)
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only while the text is empty, and field() is drawn over it.
                if (message.text.isEmpty()) {
                    Text(
                        text = hint,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        style = style,
                    )
                }
                field()
            }
        },
    )
}

@Composable
internal fun chatTextStyle(): TextStyle {
    val default = MaterialTheme.typography.bodyMedium
    // A 14sp/20sp body style becomes 15sp/21sp.
    return default.copy(
        fontSize = (default.fontSize.value + 1f).sp,
        lineHeight = (default.lineHeight.value + 1f).sp,
    )
}
