/*
 * Renders one chat-list entry as a swipeable row whose side panels hold per-chat action buttons.
 * `DialogChatItem` looks up the chat by index and wires `ChatSwipeActions` to the model: a tap
 * opens the chat, a button runs `chatAction`. All rows share one `revealedChat` state holding the
 * id of the single open row. A drag that settles open writes this row's id there. Every other row
 * then sees `isRevealed` turn false and animates back to zero. `ChatInboxRow` draws the visible
 * content on top of the button panel.
 */
package ru.syrarix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LazyItemScope.DialogChatItem(
    items: List<JSONObject>,
    model: NativeModel,
    revealedChat: MutableState<Long?>,
    now: Instant,
    index: Int,
) {
    // `getLong` throws if "id" is absent, so every item in `items` must carry a numeric id.
    val chat = items[index]
    val chatId = chat.getLong("id")
    // While the model is busy, dragging, tapping and the buttons are all disabled.
    val enabled = !model.working
    ChatSwipeActions(
        chat,
        enabled = enabled,
        isRevealed = revealedChat.value == chatId,
        onRevealChange = { revealedChat.value = it },
        onOpen = { model.navigate(Destination("chat.messages", id = chatId)) },
        onAction = { action -> model.chatAction(action, chatId) },
    ) {
        ChatInboxRow(chat = chat, now = now)
    }
}

/**
 * A chat-list row that slides sideways to show its actions: a swipe to the right shows the read
 * and favourite toggles, a swipe to the left the archive, block and delete ones. Only the actions
 * the row's "actions" flags allow are offered. The row snaps by chatSwipeTarget; a tap on an open
 * row closes it, on a closed row opens the chat.
 */
@Composable
internal fun ChatSwipeActions(
    chat: JSONObject,
    enabled: Boolean,
    isRevealed: Boolean,
    onRevealChange: (Long?) -> Unit,
    onOpen: () -> Unit,
    onAction: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // `optLong` yields 0 when "id" is missing, so rows without an id would share one `remember`
    // key and one reveal id.
    val id = chat.optLong("id")
    // With no "actions" object every flag reads false, both lists end up empty and the row cannot
    // be dragged open in either direction.
    val flags = chat.optJSONObject("actions") ?: JSONObject()
    val start = listOf(
        "read" to "Прочитано",
        "unread" to "Не прочитано",
        "favorite" to "В избранное",
        "unfavorite" to "Из избранного",
    ).filter { flags.optBoolean(it.first) }
    val end = listOf(
        "archive" to "В архив",
        "unarchive" to "Из архива",
        "block" to "Заблокировать",
        "unblock" to "Разблокировать",
        "delete" to "Удалить",
    ).filter { flags.optBoolean(it.first) }
    // Matches the fixed 88.dp width of `ChatSwipeButton`, so the drag range equals the combined
    // width of the buttons.
    val actionWidth = with(LocalDensity.current) { 88.dp.toPx() }
    // `right` bounds positive offsets (start actions) and `left` bounds negative ones. For
    // example, at density 2 with three end actions allowed, `left` = 176 px × 3 = 528 px.
    val right = actionWidth * start.size
    val left = actionWidth * end.size
    // Keyed on the chat id, so a lazy slot reused for a different chat starts closed instead of
    // inheriting the previous offset.
    val offset = remember(id) { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Revealing another row, or running an action, closes this one.
    LaunchedEffect(isRevealed) { if (!isRevealed && offset.value != 0f) offset.animateTo(0f) }
    // Clears the shared reveal state before running the action, so the row closes whatever the
    // action does.
    val run = { action: String ->
        onRevealChange(null)
        onAction(action)
    }
    // Only the side being revealed is laid out, at its own edge and as wide as its own buttons.
    val side by remember(offset) { derivedStateOf { sign(offset.value) } }
    // Intrinsic minimum height lets the buttons' `fillMaxHeight` match the height of the content
    // row.
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Row(Modifier.matchParentSize(), horizontalArrangement = if (side < 0f) Arrangement.End else Arrangement.Start) {
            if (side > 0f) start.forEach { (action, label) -> ChatSwipeButton(label, colors.primaryContainer, colors.onPrimaryContainer, enabled) { run(action) } }
            if (side < 0f) end.forEach { (action, label) ->
                val danger = action == "delete" || action == "block"
                ChatSwipeButton(label, if (danger) colors.errorContainer else colors.secondaryContainer, if (danger) colors.onErrorContainer else colors.onSecondaryContainer, enabled) { run(action) }
            }
        }
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta -> scope.launch { offset.snapTo((offset.value + delta).coerceIn(-left, right)) } },
                    orientation = Orientation.Horizontal,
                    enabled = enabled,
                    onDragStopped = { velocity ->
                        val target = chatSwipeTarget(offset.value, velocity, right, left, chat.optBoolean("deleted"))
                        onRevealChange(if (target != 0f) id else null)
                        offset.animateTo(target)
                    },
                )
                .clickable(enabled = enabled) { if (offset.value != 0f) onRevealChange(null) else onOpen() },
        ) { content() }
    }
}

@Composable
private fun ChatSwipeButton(label: String, container: Color, contentColor: Color, enabled: Boolean, onClick: () -> Unit) {
    // The 88.dp width must stay equal to `actionWidth` in `ChatSwipeActions`, or the drag bounds
    // will not line up with the buttons.
    Box(
        Modifier.width(88.dp).fillMaxHeight().background(container).clickable(enabled = enabled, onClick = onClick).padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = contentColor, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
    }
}

/** One conversation in the chat list: avatar, name, time, listing title, last message and unread count. */
@Composable
internal fun ChatInboxRow(chat: JSONObject, now: Instant) {
    val colors = MaterialTheme.colorScheme
    val peer = chat.optJSONObject("peer") ?: JSONObject()
    // The peer's name is preferred; when it is blank, the chat's own "name" is used.
    val name = peer.text("name").ifBlank { chat.text("name") }
    val avatar = peer.text("avatar")
    val unreadCount = chat.optInt("unread_count")
    // A chat counts as unread when it has a positive count or, with a count of zero, when its
    // "unread" flag is set.
    val unread = unreadCount > 0 || chat.optBoolean("unread")
    val updated = chat.text("updated_at")
    Row(
        Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(colors.primaryContainer), contentAlignment = Alignment.Center) {
            // The initial is drawn first. When an avatar exists, the image is laid over it at the
            // same size with a transparent background.
            Text(name.take(1).uppercase(), color = colors.onPrimaryContainer, fontWeight = FontWeight.SemiBold)
            if (avatar.isNotBlank()) ListingImage(avatar, Modifier.matchParentSize(), backgroundColor = Color.Transparent)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall, fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold)
                // The time is shown only when "updated_at" is non-blank and is formatted against
                // `now`.
                if (updated.isNotBlank()) Text(chatListTimestamp(updated, now), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            chat.text("listing_title").takeIf { it.isNotBlank() }?.let {
                Text(it, color = colors.primary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(chat.text("preview"), Modifier.weight(1f), color = colors.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // A positive count gets a numbered badge. The flag alone gets an empty dot badge.
                if (unreadCount > 0) Badge { Text("$unreadCount") } else if (unread) Badge()
            }
        }
    }
}
