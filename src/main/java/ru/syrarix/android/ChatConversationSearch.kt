/*
 * Merges message updates into a map of JSON rows, and builds the chat search sheet whose results
 * are drawn as quoted-message cards. mergeConversationUpdates copies selected fields from each
 * update into an existing row, clears media, reactions and reply when a row becomes deleted, and
 * then replaces quotes of deleted messages with a placeholder. ChatConversationSearch keys its
 * per-query state to the trimmed query, waits 350 ms after typing stops before loading the first
 * page, and appends later pages on request. It discards a response when the query has changed in
 * the meantime. chatQuoteExcerpt turns a row into the short text that ChatQuotedMessage shows.
 */
package ru.syrarix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns only the ids whose row was present and not yet deleted before this call. For example, if
 * row 5 is live and the update is {id:5, deleted:true}, row 5 gets an empty media array, empty
 * reactions and no reply, and 5 is returned. Any row quoting 5 then gets a reply with id 0 and the
 * placeholder text.
 */
internal fun mergeConversationUpdates(rows: MutableMap<Long, JSONObject>, updates: List<JSONObject>): Set<Long> {
    val newlyDeleted = linkedSetOf<Long>()
    // Collects every id that an update flags as deleted, even if that id has no row here, so that
    // quotes of it are still blanked below.
    val deleted = linkedSetOf<Long>()
    for (update in updates) {
        val id = update.optLong("id")
        if (update.optBoolean("deleted")) deleted += id
        // A row that is already deleted locally is never revived by a non-deleted update.
        val current = rows[id]
        // Updates for ids that are not in rows are never inserted; they can only add to the
        // deleted set.
        if (current != null && !(current.optBoolean("deleted") && !update.optBoolean("deleted"))) {
            val merged = copyJson(current)
            // Only these seven keys are taken from the update; any other key in the row keeps its
            // current value.
            listOf("read", "reactions", "edited", "deleted", "body", "media", "reply").forEach { field ->
                if (update.has(field)) merged.put(field, update.get(field))
            }
            if (merged.optBoolean("deleted")) {
                merged.put("media", JSONArray()).put("reactions", JSONObject()).remove("reply")
                // A repeated deletion of a row that was already deleted merges, but it is not
                // reported again.
                if (!current.optBoolean("deleted")) newlyDeleted += id
            }
            rows[id] = merged
        }
    }
    if (deleted.isNotEmpty()) {
        // This pass runs over every row, including the ones just merged, and swaps in a new object
        // only when the quoted id is in the deleted set.
        rows.replaceAll { _, row ->
            val reply = row.optJSONObject("reply")
            if (reply != null && deleted.contains(reply.optLong("id"))) {
                copyJson(row).put(
                    "reply",
                    JSONObject()
                        .put("id", 0)
                        .put("text", "Сообщение недоступно"),
                )
            } else {
                row
            }
        }
    }
    return newlyDeleted
}

@Composable
internal fun ChatConversationSearch(
    model: NativeModel,
    onPick: (Long) -> Unit,
    onClose: () -> Unit,
) {
    // The raw query survives configuration changes; the trimmed text below is the key for
    // everything else.
    var query by rememberSaveable { mutableStateOf("") }
    val text = query.trim()
    // Keying on text resets results, busy, issue and more whenever the trimmed query changes.
    var results by remember(text) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Busy starts true for searchable text, so "Сообщения не найдены." does not flash during the
    // 350 ms wait before the first fetch.
    var busy by remember(text) { mutableStateOf(text.length >= 2) }
    var issue by remember(text) { mutableStateOf("") }
    var more by remember(text) { mutableStateOf(false) }
    // Bumping retry restarts the LaunchedEffect for the same text after an error.
    var retry by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val keyboard = LocalFocusManager.current
    val colors = MaterialTheme.colorScheme
    val peer = model.content.optJSONObject("peer")
    val label = peer?.text("name").orEmpty()
        .ifBlank { model.content.text("name", "Собеседник") }
    // An offset of 0 replaces the results; any other offset appends to them. distinctBy on id
    // keeps the LazyColumn keys unique when pages overlap.
    suspend fun fetch(offset: Long) {
        busy = true
        issue = ""
        try {
            val page = model.searchChatThread(text, offset)
            // Drops a page that arrives after the query has changed. The finally block still
            // clears busy.
            if (query.trim() != text) return
            results = ((if (offset == 0L) emptyList() else results) + rows(page))
                .distinctBy { it.optLong("id") }
            more = page.optBoolean("more")
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (query.trim() == text) issue = cause.message ?: "Не удалось выполнить поиск."
        } finally {
            busy = false
        }
    }
    // A change of text or retry cancels the running coroutine, including a pending delay, so only
    // a pause in typing triggers a request.
    LaunchedEffect(text, retry) {
        if (text.length < 2) return@LaunchedEffect
        delay(350)
        fetch(0)
    }
    AppBottomSheet(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.82f)
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Поиск по переписке",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                IconButton(onClose) { closeIcon() }
            }
            CompactSearchField(
                value = query,
                onValueChange = { query = it.take(100) },
                placeholder = "Текст сообщения",
                onSearch = keyboard::clearFocus,
                trailing = { searchHint() },
            )
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            }
            when {
                // An error takes precedence over the hint and the empty-result message.
                issue.isNotBlank() -> {
                    Text(issue, Modifier.padding(top = 12.dp), color = colors.onSurfaceVariant)
                    TextButton(onClick = { retry += 1 }, enabled = !busy) { Text("Повторить") }
                }
                text.length < 2 || (!busy && results.isEmpty()) -> Text(
                    if (text.length < 2) "Введите хотя бы два символа." else "Сообщения не найдены.",
                    Modifier.padding(top = 14.dp),
                    color = colors.onSurfaceVariant,
                )
            }
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                items(results, key = { it.optLong("id") }) { message ->
                    ChatQuotedMessage(
                        title = label,
                        excerpt = chatQuoteExcerpt(message),
                        containerColor = colors.surfaceVariant,
                        onClick = { onPick(message.optLong("id")) },
                    )
                }
                if (more) {
                    // Runs in the composable's scope, not in the effect, so a text change does not
                    // cancel it. With 20 results loaded, the request uses offset 20.
                    item { TextButton({ scope.launch { fetch(results.size.toLong()) } }) { Text("Ещё") } }
                }
            }
        }
    }
}

/**
 * The checks run in order: a deleted row, then a meeting point (its second part, or "Место
 * встречи" if that part is blank), then the body cut to 180 characters, then a label for the kind
 * of the first media item. For example, an empty body with media [{kind:"voice"}] gives "Голосовое
 * сообщение".
 */
internal fun chatQuoteExcerpt(row: JSONObject): String {
    if (row.optBoolean("deleted")) return "Сообщение недоступно"
    val body = row.text("body")
    val meeting = ChatMeetingPoint.fromMessage(body)
    if (meeting != null) {
        return meeting.second.ifBlank { "Место встречи" }.take(180)
    }
    val text = body.take(180)
    return text.ifBlank {
        when (rows(row, "media").firstOrNull()?.text("kind")) {
            "photo" -> "Фотография"
            "video" -> "Видео"
            "file" -> "Документ"
            "voice" -> "Голосовое сообщение"
            else -> "Сообщение"
        }
    }
}

/**
 * The card is clickable only when onClick is given. The reply and cancel buttons appear only for
 * non-null callbacks; the search sheet passes only onClick.
 */
@Composable
internal fun ChatQuotedMessage(
    title: String,
    excerpt: String,
    containerColor: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    Surface(modifier, color = containerColor, shape = MaterialTheme.shapes.small) {
        Column(
            Modifier
                .then(
                    if (onClick == null) Modifier
                    else Modifier.clickable(
                        onClickLabel = "Перейти к исходному сообщению",
                        onClick = onClick,
                    ),
                )
                .padding(8.dp),
        ) {
            Text(title, color = colors.primary, style = MaterialTheme.typography.labelLarge)
            Text(excerpt, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (onAction != null) TextButton(onAction) { Text("Ответить") }
            if (onCancel != null) TextButton(onCancel) { Text("Отменить") }
        }
    }
}

@Composable
private fun closeIcon() = Icon(Icons.Rounded.Close, "Закрыть")

// The search runs by itself while typing, so the field shows how much text it needs.
@Composable
private fun searchHint() = Text(
    "от 2 символов",
    Modifier.padding(end = 12.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.labelSmall,
)
