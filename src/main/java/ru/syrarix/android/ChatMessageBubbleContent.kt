/*
 * Renders one chat message from its JSON row, stacking the pieces in a fixed top-to-bottom order
 * that matches the order of calls in invoke. The caller passes everything in through the
 * constructor. The body is peeled in two stages: ChatMeetingPoint.fromMessage splits off a meeting
 * point first, its text part goes to sharedChatListing, and whatever remains becomes the caption.
 * Voice playback state lives with the caller: activeVoice names the playing attachment key, and
 * onVoice reports changes to it.
 */
package ru.syrarix.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/** Inner column of a chat bubble: quote, sticker, text, media, meeting point, shared listing and status. */
internal class ChatMessageBubbleContent(
    private val interaction: Modifier,
    private val onReply: (() -> Unit)?,
    private val row: JSONObject,
    private val sticker: ChatSticker?,
    private val maxWidth: Dp,
    private val colors: ColorScheme,
    private val photos: List<String>,
    private val model: NativeModel,
    private val time: String,
    private val mine: Boolean,
    private val partner: String,
    private val onQuote: (Long) -> Unit,
    private val reactionAnchor: Modifier,
    private val activeVoice: String?,
    private val onVoice: (String?) -> Unit,
    private val hold: (() -> Unit)?,
    private val onPhoto: (PhotoSelection) -> Unit,
    private val wallpaper: ChatWallpaper,
) {
    /**
     * Calling the instance composes the bubble, so the order of the children below is the
     * on-screen order.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        Column(Modifier
            .then(interaction)
            .semantics {
                // The reply action is only exposed when onReply is supplied, so accessibility
                // services never offer a reply that cannot run.
                if (onReply != null) {
                    customActions = listOf(
                        CustomAccessibilityAction("Ответить с цитатой") {
                            onReply()
                            // Returning true reports the action as handled.
                            true
                        },
                    )
                }
            }
            .padding(10.dp, 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A quote with id 0 gets the generic "Цитата" label and no click handler; a positive
            // id enables jumping to it through onQuote. A quoted meeting point shows its text
            // part, or "Место встречи" when that part is blank.
            row.optJSONObject("reply")?.let { reply ->
                ChatQuotedMessage(
                    if (reply.optLong("id") == 0L) "Цитата" else if (reply.optBoolean("mine")) "Вы" else partner,
                    text(reply, "text").let { value ->
                        ChatMeetingPoint.fromMessage(value)?.second?.ifBlank { "Место встречи" } ?: value
                    },
                    colors.surfaceContainerHigh,
                    onClick = reply.optLong("id").takeIf { it > 0L }?.let { { onQuote(it) } },
                )
            }
            val rawBody = text(row, "body")
            // Keyed on the raw body, so parsing reruns only when the text changes.
            val meeting = remember(rawBody) { ChatMeetingPoint.fromMessage(rawBody) }
            val body = meeting?.second ?: rawBody
            val listing = remember(body) { sharedChatListing(body) }
            val caption = listing?.caption ?: body
            val media = rows(row, "media")
            // This decides where the caption goes: with no photo, video or file it is drawn above
            // the attachments, otherwise below them.
            val hasFile = media.any { text(it, "kind") in setOf("photo", "video", "file") }
            sticker?.let {
                ChatStickerArt(
                    it,
                    Modifier.width(minOf(if (it.pack == "Гараж") 176.dp else 158.dp, maxWidth - 20.dp)),
                    contentDescription = it.message,
                    cropInvisiblePadding = true,
                )
            }
            if (sticker == null && !hasFile && caption.isNotBlank()) Text(
                caption,
                color = colors.onSurface,
                style = chatTextStyle(),
            )
            // A lone voice note with a blank body puts the status inside the audio player through
            // metadata, and the bottom status row is then skipped.
            val voiceOnly = media.size == 1 && text(media[0], "kind") == "voice" && rawBody.isBlank()
            val read = row.optBoolean("read")
            val glyphs = chatReactionGlyphs(row)
            val metadata: (@Composable () -> Unit)? = if (voiceOnly) {
                {
                    // Edited is always shown as false here.
                    ChatMessageStatus(time, mine, read, false, glyphs, reactionAnchor)
                }
            } else {
                null
            }
            media.filter { text(it, "kind") == "voice" }.forEachIndexed { i, audio ->
                // Voice players are keyed by message id and attachment index.
                val key = "${row.optLong("id")}-$i"
                ChatAudio(
                    null,
                    text(audio, "url"),
                    activeVoice == key,
                    { play -> if (play || activeVoice == key) onVoice(if (play) key else null) },
                    content = metadata,
                )
            }
            // Tapping a thumbnail opens the gallery at index i, and a long press runs hold; photos
            // are not drawn under a sticker.
            if (sticker == null) photos.forEachIndexed { i, photo ->
                ListingImage(
                    photo,
                    Modifier
                        .size(170.dp)
                        .clip(MaterialTheme.shapes.small)
                        .combinedClickable(
                            onClickLabel = "Открыть фото ${i + 1}",
                            onLongClick = hold,
                        ) { onPhoto(PhotoSelection(photos, i, GallerySource.Chats)) },
                    thumbnail = true,
                )
            }
            media.filter { text(it, "kind") in setOf("video", "file") }.forEach { ChatMediaAttachment(it) }
            if (sticker == null && hasFile && caption.isNotBlank()) Text(
                caption,
                color = colors.onSurface,
                style = chatTextStyle(),
            )
            meeting?.first?.let { ChatMeetingMapButton(it, onLongClick = hold) }
            listing?.let { SharedChatListingCard(model, it) }
            // The row appears only when there is something to show: a time, an own message, or
            // reactions.
            if (!voiceOnly && (time.isNotEmpty() || mine || glyphs.isNotEmpty())) Box(
                Modifier.align(Alignment.End),
            ) {
                if (sticker != null) {
                    // A sticker has no bubble behind it, so the status gets its own circular
                    // backdrop in the bubble colour.
                    Surface(shape = CircleShape, color = chatBubbleColor(wallpaper, mine)) {
                        ChatMessageStatus(time, mine, read, false, glyphs, reactionAnchor)
                    }
                } else {
                    // Only this branch passes the edited flag.
                    ChatMessageStatus(time, mine, read,
                        row.optBoolean("edited"), glyphs, reactionAnchor)
                }
            }
        }
    }
}
