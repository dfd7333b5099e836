package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// The bubble shape and the ChatMessageBubble composable, which lays out one chat message
// with its reaction burst, popup and swipe-to-reply wrapper.
private val bubbleShape = RoundedCornerShape(14.dp)

@Composable
private fun ChatMessageBubble(
    row: JSONObject,
    time: String,
    maxWidth: Dp,
    wallpaper: ChatWallpaper,
    model: NativeModel,
    onPhoto: (PhotoSelection) -> Unit,
    activeVoice: String,
    onVoice: (String) -> Unit,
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
    // Recomputed only when a different row object arrives.
    val sticker = remember(row) { row.bundledChatSticker() }
    val reactions = model.content.reactionOptions()
    var burstEmoji by remember { mutableStateOf("") }
    var bubbleOrigin by remember { mutableStateOf(Offset.Zero) }
    // Stays Unspecified until the first layout pass, which keeps the burst from drawing at a wrong
    // spot.
    var reactionCenter by remember { mutableStateOf(Offset.Unspecified) }
    val reactionCenterModifier = Modifier.onGloballyPositioned { coordinates ->
        val position = coordinates.positionInRoot()
        reactionCenter = position + Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
    }
    // A pending request (model.working) turns off every message action until it finishes.
    val canReact = !mine && reactions.isNotEmpty() &&
        model.content.optBoolean("can_send") && !model.working
    val canManageMine = mine &&
        model.content.optBoolean("message_actions") && !model.working
    val canHideIncoming = !mine &&
        model.content.optBoolean("message_hide") && !model.working
    val replyActive = onReply != null
    // Long-press priority: the actions menu (reply or own-message actions) wins over hiding, and
    // hiding wins over reacting. Null when nothing applies, so a long press does nothing.
    val longPressAction = when {
        replyActive -> onActions
        canManageMine -> onActions
        canHideIncoming -> onDelete
        canReact -> onReaction
        else -> null
    }
    val bubbleInteraction = when {
        // When reacting is allowed, a tap opens reactions and a long press follows
        // longPressAction. The long-press label repeats that same priority so accessibility text
        // matches the action.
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
    // Photos with a blank url are dropped rather than shown empty.
    val photoUrls = media.filter { it.text("kind") == "photo" }
        .map { it.text("url") }
        .filter { it.isNotBlank() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Measured on the swipe wrapper so the burst offset is relative to the same box it fills.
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
                else -> chatBubbleColor(wallpaper, mine = mine)
            }
            Surface(modifier = bubbleModifier, shape = bubbleShape, color = bubbleColor,
                border = bubbleBorder) {
                chatBubbleContent(
                    interaction = bubbleInteraction,
                    onReply = onReply,
                    row = row,
                    sticker = sticker,
                    maxWidth = maxWidth,
                    colors = colors,
                    photoUrls = photoUrls,
                    model = model,
                    time = time,
                    mine = mine,
                    partner = partner,
                    onQuote = onQuote,
                    reactionCenterModifier = reactionCenterModifier,
                    activeVoice = activeVoice,
                    onVoice = onVoice,
                    hold = longPressAction,
                    onPhoto = onPhoto,
                    wallpaper = wallpaper,
                )
            }
            // The burst waits until the reaction anchor has been measured. Both positions are in
            // root coordinates, so subtracting the bubble origin gives a point inside the bubble:
            // an anchor at (300, 500) with the origin at (200, 400) draws at (100, 100).
            // onFinished clears the emoji so the burst ends.
            if (burstEmoji.isNotEmpty() && reactionCenter != Offset.Unspecified) {
                ChatReactionBurst(
                    emoji = burstEmoji,
                    center = reactionCenter - bubbleOrigin,
                    modifier = Modifier.matchParentSize(),
                    onFinished = { burstEmoji = "" },
                )
            }
            val closeAfterReaction = onCloseActions
            // The popup depends only on reactionsOpen, the message being incoming and options
            // existing. While a request runs it stays visible but disabled.
            if (reactionsOpen && !mine && reactions.isNotEmpty()) {
                ChatReactionPopup(
                    row = row,
                    options = reactions,
                    enabled = !model.working,
                    messageArea = messageArea,
                    onDismiss = closeAfterReaction,
                    onSelect = { emoji ->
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
