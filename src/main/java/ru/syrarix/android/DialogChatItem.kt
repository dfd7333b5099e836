package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import org.json.JSONObject

@Composable
fun LazyItemScope.DialogChatItem(
    items: List<JSONObject>,
    model: NativeModel,
    revealedChat: MutableState<Long?>,
    now: Instant,
    index: Int,
) {
    // Throws if index is out of range or the chat has no "id" convertible to Long.
    val chat = items[index]
    val chatId = chat.getLong("id")
    val enabled = !model.working
    // revealedChat holds a single id, so at most one row shows its actions; revealing another row
    // replaces it.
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
