/*
 * Shows a bottom sheet of quick-reply phrases for a chat draft, combining built-in phrase groups
 * with personal phrases that an owner can add, edit and delete. ChatQuickReplyPicker holds the
 * state: it reads the personal list from a QuickReplyStore once and switches the sheet between
 * QuickReplyList and QuickReplyEditor according to the id of the phrase being edited. The editor
 * hands back a whole new list, which is written on the IO dispatcher and kept only if the write
 * succeeds. Each row is disabled when its text is longer than the characters left in the draft, so
 * a phrase can be chosen only when it fits.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built-in phrases shown to every owner, below any personal ones, and never offered for editing.
 * Group titles double as lazy-list item keys in QuickReplyList, so each title must stay unique.
 */
private val defaultReplyGroups = listOf(
    QuickReplyGroup(
        title = "Объявление",
        icon = R.drawable.kd_chat_listing,
        replies = listOf(
            QuickReply("Актуальность", "Здравствуйте! Объявление ещё актуально?"),
            QuickReply("Торг", "Здравствуйте! Возможен торг?"),
            QuickReply("Состояние товара", "Здравствуйте! В каком состоянии товар? Есть ли недостатки?"),
            QuickReply("Дополнительные фото", "Пришлите, пожалуйста, дополнительные фотографии."),
        ),
    ),
    QuickReplyGroup(
        title = "Встреча и доставка",
        icon = R.drawable.kd_chat_pin,
        replies = listOf(
            QuickReply("Осмотр", "Здравствуйте! Когда можно посмотреть?"),
            QuickReply("Самовывоз", "Здравствуйте! Где можно забрать?"),
            QuickReply("Доставка", "Здравствуйте! Возможна ли доставка?"),
        ),
    ),
    QuickReplyGroup(
        title = "Благодарность",
        icon = R.drawable.ic_profile_deal,
        replies = listOf(QuickReply("Поблагодарить", "Спасибо за ответ!")),
    ),
)

/**
 * Entry point of the sheet. Personal phrases and the editor exist only for an owner id above zero.
 * For zero or negative ids the store is null, the personal section is hidden and save does
 * nothing.
 */
@Composable
internal fun ChatQuickReplyPicker(
    ownerId: Long,
    enabled: Boolean,
    remainingCharacters: Int,
    messageLimit: Int,
    onChoose: (String) -> Unit,
    onClose: () -> Unit,
) {
    // All picker state is tied to the owner; a different owner starts fresh.
    key(ownerId) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // The store is built once per context inside the owner key, so it never outlives the owner
        // it was created for.
        val store = remember(context) { ownerId.takeIf { it > 0 }?.let { QuickReplyStore(context, ownerId) } }
        // Read once on first composition. After that the list changes only through a successful
        // save, so it always mirrors the last data written to the store.
        var personal by remember { mutableStateOf(store?.read().orEmpty()) }
        // Null means the list is showing; any other value opens the editor. The empty string means
        // a new phrase. It is saveable so that an open editor survives activity recreation, while
        // saving and saveFailed reset to false.
        var editorId by rememberSaveable { mutableStateOf<String?>(null) }
        var saving by remember { mutableStateOf(false) }
        var saveFailed by remember { mutableStateOf(false) }

        // Ignored while a write is in flight, so the editor cannot be dismissed and its result
        // lost mid-save.
        fun closeEditor() {
            if (!saving) {
                saveFailed = false
                editorId = null
            }
        }

        // Takes the complete next list, not a diff, so add, edit and delete all share this one
        // path. A second call while saving is dropped, so only one write runs at a time.
        fun save(updated: List<QuickReply>) {
            if (store != null && !saving) {
                saving = true
                saveFailed = false
                scope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        // runCatching turns any exception from the write into a plain failure flag
                        // that the editor shows as an error message.
                        runCatching { store.write(updated) }.isSuccess
                    }
                    // saving must be cleared before closeEditor, otherwise closeEditor would see a
                    // save in progress and leave the editor open.
                    saving = false
                    if (ok) {
                        personal = updated
                        closeEditor()
                    } else {
                        saveFailed = true
                    }
                }
            }
        }

        AppBottomSheet(onDismissRequest = onClose) {
            val currentId = editorId
            if (currentId != null) {
                // Null when editorId is the empty string used for new phrases (unless a stored
                // phrase has an empty id), or when the id no longer exists; in both cases the
                // editor builds a new phrase.
                val original = personal.firstOrNull { it.id == currentId }
                // Keying by id discards the editor's saveable fields when a different phrase is
                // opened, so one phrase's text never leaks into another.
                key(currentId) {
                    QuickReplyEditor(
                        reply = original,
                        messageLimit = messageLimit,
                        saving = saving,
                        saveFailed = saveFailed,
                        onSave = { title, text ->
                            val next = if (original == null) {
                                // New phrases go to the end of the list with a random UUID, which
                                // keeps ids unique and distinct from the empty new-phrase marker.
                                personal + QuickReply(
                                    title = title,
                                    text = text,
                                    id = UUID.randomUUID().toString(),
                                )
                            } else {
                                // Replaces the edited phrase in place, so list order is preserved.
                                personal.map { if (it.id == currentId) it.copy(title = title, text = text) else it }
                            }
                            save(next)
                        },
                        onDelete = { save(personal.filterNot { it.id == currentId }) },
                        onClose = ::closeEditor,
                    )
                }
            } else {
                // Choosing a phrase passes its text up without closing the sheet; onEdit receives
                // either a phrase id or the empty string for a new phrase.
                QuickReplyList(
                    personal = personal,
                    hasStore = store != null,
                    enabled = enabled,
                    remainingCharacters = remainingCharacters,
                    onChoose = onChoose,
                    onClose = onClose,
                    onEdit = { editorId = it },
                )
            }
        }
    }
}

@Composable
private fun QuickReplyList(
    personal: List<QuickReply>,
    hasStore: Boolean,
    enabled: Boolean,
    remainingCharacters: Int,
    onChoose: (String) -> Unit,
    onClose: () -> Unit,
    onEdit: (String) -> Unit,
) {
    val theme = MaterialTheme.colorScheme
    val type = androidx.compose.material3.MaterialTheme.typography
    // Picks the subtitle hint from whether any phrase fits. For example, the shortest built-in
    // text, «Спасибо за ответ!», is 17 characters, so with 16 or fewer characters left and no
    // shorter personal phrase, the hint asks the user to shorten the draft.
    val canInsertAny = personal.any { it.text.length <= remainingCharacters } ||
        defaultReplyGroups.any { group -> group.replies.any { it.text.length <= remainingCharacters } }
    QuickReplyHeading(
        title = "Быстрые ответы",
        subtitle = if (canInsertAny) {
            "Выберите фразу и отредактируйте её перед отправкой."
        } else {
            "Сократите черновик, чтобы вставить фразу."
        },
        closeLabel = "Закрыть быстрые ответы",
        onClose = onClose,
    )
    // Caps the list at 63% of the screen height, so an 800 dp screen gives 504 dp, and longer
    // lists scroll inside the sheet.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.63f).dp
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The personal section and its add button appear only when a store exists.
        if (hasStore) {
            item(key = "personal-header") {
                QuickReplyCard {
                    Column {
                        TextButton(
                            onClick = { onEdit("") },
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(12.dp),
                        ) {
                            Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Добавить свою фразу")
                        }
                        HorizontalDivider()
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Личные фразы", fontWeight = FontWeight.SemiBold, style = type.titleSmall)
                            Text(
                                text = "Видны только в вашем профиле и не синхронизируются.",
                                color = theme.onSurfaceVariant,
                                style = type.bodySmall,
                            )
                        }
                    }
                }
            }
            // The "personal:" prefix keeps these keys apart from the header key and from the
            // group-title keys used below.
            items(personal, key = { "personal:" + it.id }) { reply ->
                QuickReplyCard {
                    QuickReplyRow(
                        reply = reply,
                        enabled = enabled && reply.text.length <= remainingCharacters,
                        onChoose = onChoose,
                        onEdit = { onEdit(reply.id) },
                    )
                }
            }
        }
        // Keys by title, relying on the unique titles in defaultReplyGroups.
        items(defaultReplyGroups, key = QuickReplyGroup::title) { group ->
            QuickReplyCard {
                Column {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(group.icon),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(group.title, fontWeight = FontWeight.SemiBold, style = type.titleSmall)
                    }
                    // A divider precedes every phrase, including the first, which separates it
                    // from the group header row.
                    group.replies.forEach { reply ->
                        HorizontalDivider()
                        QuickReplyRow(
                            reply = reply,
                            enabled = enabled && reply.text.length <= remainingCharacters,
                            onChoose = onChoose,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun QuickReplyHeading(
    title: String,
    subtitle: String?,
    closeLabel: String,
    onClose: () -> Unit,
) {
    // Shared by the list and the editor so both screens have the same title row and close button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Marks the title as a heading so accessibility services can jump to it.
            Text(title, modifier = Modifier.semantics { heading() }, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
            subtitle?.let {
                Text(
                    it,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Outlined.Close, contentDescription = closeLabel)
        }
    }
}

@Composable
internal fun QuickReplyCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.material3.MaterialTheme.shapes.large,
        color = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

/**
 * One selectable phrase. Only the inner row is clickable, so tapping the optional edit button
 * never inserts the phrase. When enabled is false, the colours turn muted and the click is
 * ignored.
 */
@Composable
private fun QuickReplyRow(
    reply: QuickReply,
    enabled: Boolean,
    onChoose: (String) -> Unit,
    onEdit: (() -> Unit)? = null,
) {
    val theme = MaterialTheme.colorScheme
    val type = androidx.compose.material3.MaterialTheme.typography
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(enabled = enabled, role = Role.Button, onClickLabel = "Вставить в черновик") { onChoose(reply.text) }
                .heightIn(min = 56.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Phrases with a blank title show only their text, which then takes the stronger
                // colour and larger style.
                if (reply.title.isNotBlank()) {
                    Text(
                        reply.title,
                        color = if (enabled) theme.onSurface else theme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = type.bodyMedium,
                    )
                }
                Text(
                    text = reply.text,
                    color = if (reply.title.isBlank() && enabled) theme.onSurface else theme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = if (reply.title.isBlank()) type.bodyMedium else type.bodySmall,
                )
            }
            Icon(
                Icons.Outlined.Add,
                contentDescription = null,
                tint = if (enabled) theme.primary else theme.onSurfaceVariant.copy(alpha = 0.45f),
                modifier = Modifier.size(19.dp),
            )
        }
        onEdit?.let {
            // Builds a readable label for the edit button: the title, or else the first line of
            // the text cut to 40 characters. An empty text still yields one empty line, so first()
            // does not throw.
            val reference = reply.title.ifBlank { reply.text.lineSequence().first().take(40) }
            IconButton(onClick = it) {
                Icon(Icons.Outlined.Edit, "Редактировать фразу «$reference»", tint = theme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Card body for one personal phrase: the phrase row with its edit button. The phrase can be chosen
 * only while it fits in the characters left in the draft.
 */
@Composable
internal fun QuickReplyCardContent(
    quickReply: QuickReply,
    enabled: Boolean,
    remainingCharacters: Int,
    onChoose: (QuickReply) -> Unit,
    onEdit: (QuickReply) -> Unit,
) {
    // Unlike QuickReplyList, this hands the whole QuickReply to the callbacks rather than just its
    // text.
    QuickReplyRow(
        reply = quickReply,
        enabled = enabled && quickReply.text.length <= remainingCharacters,
        onChoose = { onChoose(quickReply) },
        onEdit = { onEdit(quickReply) },
    )
}

/**
 * Card body for a built-in group: its phrases separated by dividers.
 */
@Composable
internal fun QuickReplyGroupCardContent(
    group: QuickReplyGroup,
    enabled: Boolean,
    remainingCharacters: Int,
    onChoose: (QuickReply) -> Unit,
) {
    Column {
        group.replies.forEachIndexed { index, reply ->
            if (index > 0) HorizontalDivider()
            QuickReplyRow(
                reply = reply,
                enabled = enabled && reply.text.length <= remainingCharacters,
                onChoose = { onChoose(reply) },
            )
        }
    }
}

@Composable
private fun QuickReplyEditor(
    reply: QuickReply?,
    messageLimit: Int,
    saving: Boolean,
    saveFailed: Boolean,
    onSave: (String, String) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Starts from the existing phrase, or empty for a new one. The picker's key on the phrase id
    // resets these fields when a different phrase is opened.
    var title by rememberSaveable { mutableStateOf(reply?.title.orEmpty()) }
    var text by rememberSaveable { mutableStateOf(reply?.text.orEmpty()) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    val theme = MaterialTheme.colorScheme
    val shape = androidx.compose.material3.MaterialTheme.shapes.medium
    QuickReplyHeading(
        title = if (reply == null) "Новая фраза" else "Редактировать фразу",
        subtitle = null,
        closeLabel = "Закрыть редактор фразы",
        onClose = onClose,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = title,
            onValueChange = { title = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
            label = { Text("Название для себя") },
            singleLine = true,
            shape = shape,
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it.take(maxOf(messageLimit, reply?.text?.length ?: 0)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
            label = { Text("Фраза") },
            minLines = 3,
            maxLines = 5,
            isError = text.trim().length > messageLimit,
            supportingText = if (text.trim().length > messageLimit) {
                { Text("Сократите фразу до $messageLimit символов.") }
            } else {
                null
            },
            shape = shape,
        )
        if (saveFailed) {
            Text(
                text = "Не удалось сохранить изменения. Повторите попытку.",
                color = theme.error,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
        // Both fields are trimmed before saving. The button enables only for a trimmed text of 1
        // to messageLimit characters, so blank phrases cannot be saved, and a limit of zero or
        // less keeps it disabled. A blank title is allowed.
        Button(
            onClick = {
                onSave(title.trim(), text.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving && text.trim().length in 1..messageLimit,
        ) {
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Сохранить фразу")
        }
        // Delete is offered only for an existing phrase; a new one has nothing stored to remove.
        if (reply != null) {
            TextButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                colors = ButtonDefaults.textButtonColors(contentColor = theme.error),
            ) {
                Text("Удалить фразу")
            }
        }
    }
    // Deletion needs this second confirmation. The dialog flag is cleared before onDelete so the
    // dialog closes even if the editor stays open after a failed write.
    if (confirmDelete) {
        AppAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить фразу?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        onDelete()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = theme.error),
                ) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("Отмена")
                }
            },
        )
    }
}
