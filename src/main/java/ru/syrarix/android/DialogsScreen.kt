package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * The chat list (route chat.list, and inbox.<view> for the filter chips): the filter chips, one
 * swipeable row per conversation, the empty note and the next page. At most one row shows its
 * actions at a time.
 */
@Composable
fun DialogsScreen(model: NativeModel) {
    val content = model.content
    val chats = remember(content) { content.rows() }
    // The filter chips open inbox.<view>; the plain chat list is the "active" view.
    val view = model.destination.route.substringAfter("inbox.", "active")
    val revealedChat = remember(model.destination) { mutableStateOf<Long?>(null) }
    // Taken once per loaded list, so the row times stay consistent with each other.
    val now = remember(content) { Instant.now() }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = rememberCatalogScroll(model, model.destination),
        contentPadding = navigationScreenPadding(0.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        item(key = "heading") {
            Text(
                "Чаты",
                Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        item(key = "filters") { Box(Modifier.padding(horizontal = 16.dp)) { FilterChipsRow(view, model) } }
        if (chats.isEmpty() && !model.loading) item(key = "empty") { EmptyChatsItem(view) }
        // Conversation ids are the keys, so they must be unique within the list.
        items(chats.size, key = { chats[it].optLong("id") }) { index ->
            DialogChatItem(chats, model, revealedChat, now, index)
        }
        if (content.optInt("pages", 1) > model.page) {
            item(key = "more") { Box(Modifier.padding(16.dp)) { CatalogLoadMore(model) } }
        }
    }
}
