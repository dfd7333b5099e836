/*
 * Loads older chat history into an on-screen history window, edits the composer draft, and draws
 * the composer field, message bubbles, the history header and the sticker picker. The caller owns
 * the state holders (draft, history window, loading flag, status text) and passes them into these
 * functions. History paging checks the loading flag before it starts, then merges each fetched
 * page in front of the current window. Bubbles choose tap and long-press actions from the row's
 * ownership and the model's permission flags. They also measure their own positions so that a
 * reaction burst can be drawn where the reaction is anchored.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TextButton

// This file shows one part of the chat screen's top-level functions: history paging,
// text field edits, attachment clearing, the composer field and its text style.
// Members used here but declared in other parts:
// fun messageOf(state: MutableState<TextFieldValue>): TextFieldValue
// fun setMessage(state: MutableState<TextFieldValue>, value: TextFieldValue)
// fun setAttachmentPath(state: MutableState<String>, s: String)
// fun historyWindowOf(state: MutableState<JSONObject?>): JSONObject?
// fun setHistoryWindow(state: MutableState<JSONObject?>, window: JSONObject?)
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
    // Skips the call while a page is already loading, so repeated scroll triggers do not start
    // overlapping fetches for the same page.
    if (isHistoryWindowLoading(loading)) return
    val window = historyWindowOf(threadWindow) ?: return
    // The first row of the window is the oldest one, and its id becomes the paging cursor. An
    // empty or missing window returns without fetching anything.
    val oldest = rows(window).firstOrNull() ?: return
    val before = oldest.optLong("id")
    scope.launch {
        setHistoryWindowLoading(loading, true)
        setHistoryIssue(status, "")
        try {
            // Asks for the page of rows older than the oldest id shown; the result carries its own
            // rows and a "more" flag.
            val next = model.fetchChatThreadPage(before = before)
            // Merge only if the window was not replaced while the page was loading.
            if (historyWindowOf(threadWindow) === window) {
                // The older page goes first, so time order is kept. distinctBy keeps the first
                // occurrence, so on a duplicate id the freshly fetched row wins: with window ids
                // [10, 11] and a page of [8, 9, 10], the result is [8, 9, 10, 11], and row 10
                // comes from the page.
                val merged = rows(next) + rows(window)
                // The rest of the window object is copied unchanged; only "items" and "more" are
                // replaced, so "more" now shows whether anything older than this page remains.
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
            // Cancellation is rethrown so that the coroutine really stops, instead of being shown
            // to the user as a history error.
            throw error
        } catch (error: Exception) {
            // Any other failure leaves the window untouched and shows the exception message, or a
            // fixed fallback text when the message is null.
            setHistoryIssue(
                status,
                error.message ?: "Не удалось загрузить историю."
            )
        } finally {
            // Runs on success, on failure and on cancellation alike, so the loading flag can never
            // stay stuck and block later paging.
            setHistoryWindowLoading(loading, false)
        }
    }
}
private fun currentLong(value: MutableLongState): Long = value.longValue
internal fun intRectOf(state: MutableState<IntRect>): IntRect = state.value
/**
 * Replaces the draft with prefix + text and puts the cursor at the end, returning false and
 * leaving the draft unchanged when the result is too long. With prefix "ab", text "cd" and
 * maxLength 3, the length is 4, so the call returns false.
 */
internal fun append(
    prefix: String,
    maxLength: Int,
    message: MutableState<TextFieldValue>,
    text: String,
): Boolean {
    val next = prefix + text
    if (next.length > maxLength) return false
    setMessage(message, TextFieldValue(next, TextRange(next.length)))
    return true
}

/**
 * Replaces the current selection with the emoji, or inserts it at the cursor when the selection is
 * collapsed. An over-length result is dropped silently.
 */
private fun insertEmoji(
    maxLength: Int,
    message: MutableState<TextFieldValue>,
    emoji: String,
) {
    val value = messageOf(message)
    // min and max are used because a selection made backwards has its start after its end.
    val before = value.selection.min
    val after = value.selection.max
    // With the text "hello", a selection of 1..3 and a two-unit emoji, the result is "h" + emoji +
    // "lo" and the cursor lands at 3. Lengths are counted in UTF-16 units, not in visible glyphs.
    val combined = value.text.replaceRange(before, after, emoji).toString()
    if (combined.length <= maxLength) {
        setMessage(message,
            TextFieldValue(combined, TextRange(before + emoji.length)),
        )
    }
}

/**
 * Удаляет текущее черновое фото [uri], если оно есть, и очищает [path].
 */
internal fun clearAttachment(
    uri: Uri?,
    context: Context,
    path: MutableState<String>,
) {
    uri?.let { clearChatCameraPhoto(context, it) }
    // The path is cleared even when there is no draft photo, so the attachment state always ends
    // up empty.
    setAttachmentPath(path, "")
}


/**
 * A bare text field of at most four lines. The hint doubles as the accessibility description and
 * as a placeholder shown while the draft is empty.
 */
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
                // The placeholder is drawn in the same Box before the field, so the field sits on
                // top of it and keeps its touch and cursor handling.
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

/**
 * Takes bodyMedium and adds 1 sp to both the size and the line height. If bodyMedium were 14 sp on
 * a 20 sp line, the result would be 15 sp on a 21 sp line.
 */
@Composable
internal fun chatTextStyle(): TextStyle {
    val default = MaterialTheme.typography.bodyMedium
    return default.copy(
        fontSize = (default.fontSize.value + 1f).sp,
        lineHeight = (default.lineHeight.value + 1f).sp,
    )
}

// The bubble shape and the ChatMessageBubble composable, which lays out one chat message
// with its reaction burst, popup and swipe-to-reply wrapper.
private val bubbleShape = RoundedCornerShape(14.dp)

/**
 * Lays out one message row, aligned to the end for own messages and to the start for the
 * partner's. It picks the bubble's gestures and shows the reaction popup and the burst animation.
 */
@Composable
internal fun ChatMessageBubble(
    row: JSONObject,
    time: String,
    maxWidth: Dp,
    wallpaper: ChatWallpaper,
    model: NativeModel,
    onPhoto: (PhotoSelection) -> Unit,
    activeVoice: String?,
    onVoice: (String?) -> Unit,
    onActions: () -> Unit,
    onDelete: () -> Unit,
    reactionsOpen: Boolean,
    onReaction: () -> Unit,
    onCloseActions: () -> Unit,
    messageArea: IntRect,
    onReply: (() -> Unit)?,
    highlighted: Boolean,
    partner: String,
    onQuote: (Long) -> Unit,
    onUpdated: (JSONObject) -> Unit,
) {
    val mine = row.optBoolean("mine")
    val colors = MaterialTheme.colorScheme
    // Keyed on the row, so the sticker lookup runs again only when a different message object is
    // passed in.
    val sticker = remember(row) { row.bundledChatSticker() }
    val reactions = model.content.reactionOptions()
    // An empty string means no burst is playing; setting an emoji starts one.
    var burstEmoji by remember { mutableStateOf("") }
    var bubbleOrigin by remember { mutableStateOf(Offset.Zero) }
    var reactionCenter by remember { mutableStateOf(Offset.Unspecified) }
    // Stores the centre of the reaction anchor in root coordinates. The modifier is handed to the
    // content, which decides where the anchor sits.
    val reactionCenterModifier = Modifier.onGloballyPositioned { coordinates ->
        val position = coordinates.positionInRoot()
        reactionCenter = position + Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
    }
    val canReact = !mine && reactions.isNotEmpty() &&
        model.content.optBoolean("can_send") && !model.working
    val canManageMine = mine &&
        model.content.optBoolean("message_actions") && !model.working
    val canHideIncoming = !mine &&
        model.content.optBoolean("message_hide") && !model.working
    val replyActive = onReply != null
    // Long press is chosen by priority: actions when replying is possible or the message is one's
    // own, then hiding an incoming message, then reacting. An incoming message that can be replied
    // to and reacted to opens actions on long press.
    val longPressAction = when {
        replyActive -> onActions
        canManageMine -> onActions
        canHideIncoming -> onDelete
        canReact -> onReaction
        else -> null
    }
    // When reacting is allowed, a tap reacts and the long-press label follows the same priority as
    // longPressAction. In the other cases a tap does nothing.
    val bubbleInteraction = when {
        canReact -> Modifier.combinedClickable(
            onClickLabel = "Поставить реакцию",
            onLongClickLabel = when {
                replyActive -> "Действия с сообщением"
                canHideIncoming -> "Удалить у меня"
                else -> "Поставить реакцию"
            },
            onLongClick = longPressAction,
            onClick = onReaction,
        )
        replyActive || canManageMine -> Modifier.combinedClickable(
            onLongClickLabel = "Действия с сообщением",
            onLongClick = onActions,
            onClick = {},
        )
        canHideIncoming -> Modifier.combinedClickable(
            onLongClickLabel = "Удалить у меня",
            onLongClick = onDelete,
            onClick = {},
        )
        else -> Modifier
    }
    val media = row.rows("media")
    // Keeps only the URLs of photo media items that are not blank.
    val photoUrls = media.filter { it.text("kind") == "photo" }
        .map { it.text("url") }
        .filter { it.isNotBlank() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Records where the swipe wrapper sits in root coordinates, so that root-space positions
        // can be turned into offsets inside it.
        val bubbleOriginModifier = Modifier.onGloballyPositioned { coordinates ->
            bubbleOrigin = coordinates.positionInRoot()
        }
        ChatSwipeToReply(onReply, bubbleOriginModifier) {
            val bubbleModifier = Modifier.widthIn(max = maxWidth)
            val bubbleBorder = if (highlighted) BorderStroke(2.dp, colors.primary) else null
            // Стикер — отдельное изображение без фона, оберткой-«пузырем»
            // его не делаем.
            val bubbleColor = when {
                sticker != null -> Color.Transparent
                else -> chatBubbleColor(wallpaper, outgoing = mine)
            }
            Surface(modifier = bubbleModifier, shape = bubbleShape, color = bubbleColor,
                border = bubbleBorder) {
                ChatMessageBubbleContent(
                    interaction = bubbleInteraction,
                    onReply = onReply,
                    row = row,
                    sticker = sticker,
                    maxWidth = maxWidth,
                    colors = colors,
                    photos = photoUrls,
                    model = model,
                    time = time,
                    mine = mine,
                    partner = partner,
                    onQuote = onQuote,
                    reactionAnchor = reactionCenterModifier,
                    activeVoice = activeVoice,
                    onVoice = onVoice,
                    hold = longPressAction,
                    onPhoto = onPhoto,
                    wallpaper = wallpaper,
                )()
            }
            // The burst waits until the anchor has been measured. Its position is the anchor
            // centre minus the wrapper origin, and it clears burstEmoji itself when it finishes.
            if (burstEmoji.isNotEmpty() && reactionCenter != Offset.Unspecified) {
                ChatReactionBurst(
                    glyph = burstEmoji,
                    position = reactionCenter - bubbleOrigin,
                    modifier = Modifier.matchParentSize(),
                    onFinished = { burstEmoji = "" },
                )
            }
            val closeAfterReaction = onCloseActions
            // The popup is shown only for incoming messages that have reaction options, while the
            // parent reports it as open.
            if (reactionsOpen && !mine && reactions.isNotEmpty()) {
                ChatReactionPopup(
                    row = row,
                    options = reactions,
                    enabled = !model.working,
                    messageArea = messageArea,
                    onClose = closeAfterReaction,
                    onReaction = { emoji ->
                        val handleUpdated = onUpdated
                        val closeBurst = closeAfterReaction
                        model.reactToChatMessage(
                            id = row.optLong("id"),
                            emoji = emoji,
                            fallback = row,
                            onDone = handleUpdated,
                            optimistic = {
                                burstEmoji = emoji
                                closeBurst()
                            },
                        )
                    },
                )
            }
        }
    }
}

/** Header above an opened history fragment, with the way back to the recent messages. */
@Composable
internal fun HistoryWindow(
    scope: CoroutineScope,
    liveList: LazyListState,
    historyWindow: MutableState<JSONObject?>,
    historyIssue: MutableState<String>,
    jumpTo: MutableLongState,
    historyWindowLoading: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "История переписки",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The return button is disabled while an older page is loading.
        TextButton(
            { returnToRecent(scope, historyWindow, historyIssue, jumpTo, liveList) },
            enabled = !isHistoryWindowLoading(historyWindowLoading),
        ) { Text("К последним") }
    }
}

/**
 * The emoji and sticker panel of the composer: an emoji goes into the draft at the cursor, a
 * sticker is sent at once and closes the panel.
 */
@Composable
internal fun ChatStickerPicker(
    message: MutableState<TextFieldValue>,
    maxTextLength: Int,
    conversation: JSONObject,
    model: NativeModel,
    stickerShopOpen: MutableState<Boolean>,
    choosingEmoji: MutableState<Boolean>,
    replyTo: MutableLongState,
    scope: CoroutineScope,
    liveList: LazyListState,
    scrollForSend: MutableState<Boolean>,
    historyWindow: MutableState<JSONObject?>,
    historyIssue: MutableState<String>,
    jumpTo: MutableLongState,
) {
    // Emojis go through insertEmoji, so the length limit and cursor placement are applied there.
    // Stickers need the conversation's can_send flag and an idle model.
    ChatEmojiPicker(
        onChoose = { emoji -> insertEmoji(maxTextLength, message, emoji) },
        stickersEnabled = conversation.optBoolean("can_send") && !model.working,
        ownedPacks = model.stickerCatalog?.packs?.filter { it.owned }.orEmpty(),
        onStore = { stickerShopOpen.value = true },
        onSticker = { sticker ->
            setEmojiPanelOpen(choosingEmoji, false)
            model.sendChatSticker(sticker, replyTo.longValue) {
                completeStickerSend(replyTo, scrollForSend, historyWindow, scope, historyIssue, jumpTo, liveList)
            }
        },
    )
}

/**
 * Sends a sticker to the open chat: a premium one by its pack and id, a bundled one as its
 * image with the sticker caption. onSent runs only while the same chat is still open.
 */
internal fun NativeModel.sendChatSticker(sticker: ChatSticker, replyTo: Long, onSent: () -> Unit) = launchWork {
    // Premium stickers go down their own path, and none of the bundled upload below runs for them.
    if (sticker.premium != null) {
        sendPremiumChatSticker(sticker, replyTo, onSent)
        return@launchWork
    }
    // Saves the open chat so that the code can later tell whether the user moved elsewhere while
    // the upload was running.
    val current = destination
    val fields = JSONObject().put("kind", "chat").put("media", "photo").put("category_id", 0)
        .put("conversation", current.id).put("caption", sticker.message).put("request_key", requestKey())
    // A reply id of zero or below means the sticker is not a reply, and the field is left out.
    if (replyTo > 0) fields.put("reply_to", replyTo)
    // sendingMessage stays true only for the upload. The finally block resets it even when the
    // upload throws, and in that case onSent and reload are skipped because the exception
    // propagates.
    sendingMessage = true
    try {
        api.uploadChatSticker(application, sticker, fields, token)
    } finally {
        sendingMessage = false
    }
    // The callback and the reload happen only if the same chat is still open, so a finished send
    // does not act on a different chat.
    if (destination == current) {
        onSent()
        reload()
    }
}
