/*
 * Draws the chat screen over its wallpaper: an optional history header, the message list, and then
 * either the message composer or a locked banner when the conversation cannot send. Nearly all
 * state arrives as hoisted MutableState or MutableLongState holders that the nested composables
 * both read and write, so one flag can be set in one child and acted on in another. replyTo is one
 * example: the quote chip cancels it, and the send paths pass it along as the reply id. The list
 * writes its window bounds into messageArea, and the sticker picker writes its root bounds into
 * pickerBounds, so that code elsewhere can read these rectangles. Sending has two branches: plain
 * text goes through model.send, and an attachment goes through model.uploadChatAttachment, whose
 * onDone callback resets the composer.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import kotlin.math.roundToInt

/** Message list and composer of the chat screen, laid over the wallpaper. */
@Composable
internal fun BoxWithConstraintsScope.ChatScreenBoxContent(
    wallpaper: ChatWallpaper,
    listState: LazyListState,
    rows: List<JSONObject>,
    timestamps: List<ChatTimestamp?>,
    model: NativeModel,
    onPhoto: (PhotoSelection) -> Unit,
    messageActions: MutableLongState,
    hideMessage: MutableLongState,
    reactionMessage: MutableLongState,
    canReply: Boolean,
    replyTo: MutableLongState,
    replyText: MutableState<String>,
    replyMine: MutableState<Boolean>,
    choosingEmoji: MutableState<Boolean>,
    voice: ChatVoiceDraft,
    partner: String,
    searching: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    liveRows: List<JSONObject>,
    scope: CoroutineScope,
    conversation: JSONObject,
    historyWindow: MutableState<JSONObject?>,
    liveList: LazyListState,
    historyIssue: MutableState<String>,
    jumpTo: MutableLongState,
    historyWindowLoading: MutableState<Boolean>,
    messageArea: MutableState<IntRect>,
    activeVoice: MutableState<String?>,
    focusForReply: MutableState<Boolean>,
    attachment: Uri?,
    context: Context,
    attachmentUri: MutableState<String>,
    payload: String,
    maxLength: Int,
    scrollForSend: MutableState<Boolean>,
    attachmentKind: MutableState<String>,
    meeting: MutableState<ChatMeetingPoint?>,
    voiceEnabled: Boolean,
    message: MutableState<TextFieldValue>,
    maxTextLength: Int,
    composerFocus: FocusRequester,
    draftPrefix: String,
    choosingReply: MutableState<Boolean>,
    emojiButtonBounds: MutableState<Rect>,
    pickerBounds: MutableState<Rect>,
    stickerShopOpen: MutableState<Boolean>,
) {
    // Bubbles take 84% of the available width, capped at 328dp. A 360dp screen gives 302.4dp,
    // while a 420dp screen gives 352.8dp, which is clamped to 328dp.
    val bubbleWidth = (maxWidth * 0.84f).coerceAtMost(328.dp)
    // Composed before the Column, so it is stacked beneath the list and composer while filling the
    // whole box.
    ChatWallpaperBackground(wallpaper, Modifier.matchParentSize())
    Column(Modifier.fillMaxSize()) {
        // The history header appears only while a history fragment is open, which is when
        // historyWindow holds a non-null object.
        if (historyWindow.value != null) {
            Surface(color = MaterialTheme.colorScheme.surface) {
                HistoryWindow(scope, liveList, historyWindow, historyIssue, jumpTo, historyWindowLoading)
            }
        }
        // weight(1f) gives the list all the height left over after the optional header and the
        // composer area are measured.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).onGloballyPositioned {
                // Bounds are in window coordinates, rounded to whole pixels, and are republished
                // on every layout pass. Each message item receives the same messageArea holder.
                val b = it.boundsInWindow()
                messageArea.value = IntRect(
                    b.left.roundToInt(),
                    b.top.roundToInt(),
                    b.right.roundToInt(),
                    b.bottom.roundToInt(),
                )
            },
            state = listState,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
            reverseLayout = true,
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Keys come from the numeric "id" of each row, so every row needs that field and the
            // ids must be unique within the list, because a lazy list rejects duplicate keys.
            // Because of reverseLayout, rows[0] is placed at the bottom of the viewport.
            itemsIndexed(rows, key = { _, row -> row.getLong("id") }) { index, row ->
                ChatMessageItemContent(
                    index,
                    rows,
                    timestamps,
                    bubbleWidth,
                    wallpaper,
                    model,
                    onPhoto,
                    messageActions,
                    hideMessage,
                    reactionMessage,
                    canReply,
                    replyTo,
                    replyText,
                    replyMine,
                    choosingEmoji,
                    voice,
                    partner,
                    searching,
                    keyboard,
                    focus,
                    rows,
                    liveRows,
                    scope,
                    activeVoice,
                    messageArea,
                    focusForReply,
                    jumpTo,
                    historyWindowLoading,
                    historyIssue,
                    historyWindow,
                )
            }
            // The opened history fragment, if any, decides whether older messages exist.
            if ((historyWindow.value ?: conversation).optBoolean("more")) {
                // Emitted after all rows, so with the reversed layout it is placed above the last
                // row in rows. optBoolean treats a missing "more" as false, which hides this item.
                item(key = "history") {
                    // ChatLoadPreviousButton returns a function that is invoked right away with
                    // this item's scope.
                    ChatLoadPreviousButton(model, scope, historyWindow, historyWindowLoading, historyIssue)(this)
                }
            }
        }
        // A missing or false "can_send" replaces the whole composer with the reason banner below.
        if (conversation.optBoolean("can_send")) {
            val colorScheme = MaterialTheme.colorScheme
            val shape = RoundedCornerShape(25.dp)
            // The outgoing-bubble colour at 94% opacity is shared by the quote chip, the drafts,
            // the voice preview and the text field surface, so they all match.
            val bubbleColor = chatBubbleColor(wallpaper, false).copy(alpha = 0.94f)
            Column(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .padding(top = 4.dp, bottom = 7.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A replyTo of 0 means no reply is selected. The chip also stays hidden when the
                // conversation does not report "reply_supported", even if an id is set.
                if (replyTo.longValue > 0L && conversation.optBoolean("reply_supported")) {
                    // Cancelling writes 0 to replyTo, which removes this chip on the next
                    // recomposition and makes both send paths pass 0 as the reply id.
                    ChatQuotedMessage(
                        title = if (replyMine.value) "Вы" else partner,
                        excerpt = replyText.value,
                        containerColor = bubbleColor,
                        modifier = Modifier.fillMaxWidth(),
                        onCancel = { replyTo.longValue = 0L },
                    )
                }
                // A finished recording that has not yet been sent takes over the composer area.
                // The attachment and meeting drafts, the text row, the issue banner and the
                // sticker picker live in the else branch, so none of them are shown while the
                // preview is up.
                if (voice.file != null && !voice.recording) {
                    Surface(
                        shape = shape,
                        color = bubbleColor,
                        border = BorderStroke(1.dp, colorScheme.outlineVariant.copy(alpha = 0.7f)),
                    ) {
                        // The helper returns a composable lambda, which the trailing () invokes
                        // here.
                        ChatVoicePreviewContent(
                            voice,
                            model,
                            replyTo,
                            scope,
                            liveList,
                            scrollForSend,
                            historyWindow,
                            historyIssue,
                            jumpTo,
                        )()
                    }
                } else {
                    // The remove action is enabled only while the model is not working. It clears
                    // the draft through clearAttachment with the same context and attachmentUri
                    // holder that the upload completion uses.
                    if (attachment != null) {
                        ChatAttachmentDraft(attachment, attachmentKind.value, bubbleColor, !model.working) {
                            clearAttachment(attachment, context, attachmentUri)
                        }
                    }
                    // The holder is read once into a local, so the null check and the draft below
                    // use the same value.
                    val point = meeting.value
                    if (point != null) {
                        Surface(shape = MaterialTheme.shapes.large, color = bubbleColor) {
                            ChatMeetingPointDraft(point, model, meeting)
                        }
                    }
                    // Bottom alignment keeps the trailing button level with the last line as the
                    // text field grows taller.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Surface(
                            Modifier.weight(1f),
                            shape = shape,
                            color = bubbleColor,
                            border = BorderStroke(1.dp, colorScheme.outlineVariant.copy(alpha = 0.7f)),
                        ) {
                            // Like the voice preview, this helper returns a lambda that is called
                            // immediately inside the surface.
                            ChatComposerRowContent(
                                voice,
                                model,
                                choosingEmoji,
                                keyboard,
                                focus,
                                maxTextLength,
                                message,
                                composerFocus,
                                attachment,
                                draftPrefix,
                                choosingReply,
                                context,
                                attachmentUri,
                                attachmentKind,
                                emojiButtonBounds,
                                colorScheme,
                                meeting,
                            )()
                        }
                        // The microphone replaces the send button only when there is nothing to
                        // send: no attachment, blank text, voice enabled, and no message being
                        // sent. Otherwise the send button is shown, even if it ends up disabled.
                        if (attachment == null && payload.isBlank() && voiceEnabled && !model.sendingMessage) {
                            // Before recording starts, this callback closes the emoji picker,
                            // clears activeVoice, hides the keyboard and drops focus. The button
                            // is enabled only while the model is idle.
                            ChatVoiceButton(voice, !model.working) {
                                choosingEmoji.value = false
                                activeVoice.value = null
                                keyboard?.hide()
                                focus.clearFocus()
                            }
                        } else {
                            // Sending needs an attachment or non-blank text, text within
                            // maxLength, and an idle model. For example, a 12-character payload
                            // with maxLength 10 keeps the button disabled and shows the
                            // shorten-text banner below.
                            val canSend = (attachment != null || payload.isNotBlank()) &&
                                payload.length <= maxLength && !model.working
                            IconButton(
                                onClick = {
                                    if (attachment == null) {
                                        // The text path passes only the payload and reply id.
                                        // Nothing in this callback clears the composer.
                                        model.send(payload, replyToMessageId = replyTo.longValue)
                                    } else {
                                        // The text becomes the attachment's caption. The composer
                                        // is cleared only from onDone, so its contents stay in
                                        // place until that callback runs.
                                        model.uploadChatAttachment(
                                            uri = attachment,
                                            kind = attachmentKind.value,
                                            caption = payload,
                                            replyToMessageId = replyTo.longValue,
                                            onDone = {
                                                // Reset the composer once the upload has been accepted.
                                                clearAttachment(attachment, context, attachmentUri)
                                                message.value = TextFieldValue()
                                                meeting.value = null
                                                completeStickerSend(
                                                    replyTo,
                                                    scrollForSend,
                                                    historyWindow,
                                                    scope,
                                                    historyIssue,
                                                    jumpTo,
                                                    liveList,
                                                )
                                                choosingEmoji.value = false
                                                keyboard?.hide()
                                                focus.clearFocus()
                                            },
                                        )
                                    }
                                },
                                enabled = canSend,
                            ) {
                                // The circle keeps its primary colour even when the IconButton is
                                // disabled.
                                Surface(
                                    color = colorScheme.primary,
                                    contentColor = colorScheme.onPrimary,
                                    shape = CircleShape,
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        // While the model is working, a small spinner replaces the
                                        // send arrow, which matches the disabled state set by
                                        // canSend.
                                        if (model.working) {
                                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                                        } else {
                                            Icon(
                                                Icons.AutoMirrored.Rounded.Send,
                                                "Отправить",
                                                Modifier.padding(start = 2.dp).size(17.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A text that is too long takes priority over any voice problem, so at most
                    // one message is shown at a time.
                    val draftIssue = if (payload.length > maxLength) {
                        "Сократите текст сообщения."
                    } else {
                        voice.problem
                    }
                    // A blank issue from either source hides the banner completely.
                    if (draftIssue.isNotBlank()) Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = colorScheme.errorContainer,
                    ) {
                        Text(
                            draftIssue,
                            Modifier.padding(12.dp, 8.dp),
                            color = colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The picker is hidden during recording even if choosingEmoji is still true.
                    // Its bounds are stored in root coordinates, unlike messageArea, which uses
                    // window coordinates.
                    if (choosingEmoji.value && !voice.recording) Surface(
                        Modifier.onGloballyPositioned { pickerBounds.value = it.boundsInRoot() },
                        shape = MaterialTheme.shapes.large,
                        color = appMenuColor(),
                        border = BorderStroke(1.dp, colorScheme.outlineVariant),
                    ) {
                        // The picker receives the same reply, scroll and history holders as the
                        // send paths, so a sticker sent from it can update the same state.
                        ChatStickerPicker(
                            message,
                            maxTextLength,
                            conversation,
                            model,
                            stickerShopOpen,
                            choosingEmoji,
                            replyTo,
                            scope,
                            liveList,
                            scrollForSend,
                            historyWindow,
                            historyIssue,
                            jumpTo,
                        )
                    }
                }
            }
        } else {
            // Shown only when the conversation cannot send. If the text is blank, nothing is drawn
            // under the list.
            val reason = conversation.text("reason")
            if (reason.isNotBlank()) {
                Surface(color = MaterialTheme.colorScheme.surface) {
                    Row(
                        Modifier.heightIn(min = 52.dp).padding(12.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The lock icon has a null content description, so accessibility services
                        // skip it and the reason text next to it carries the meaning.
                        Icon(Icons.Rounded.Lock, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            conversation.text("reason"),
                            Modifier.padding(start = 10.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
