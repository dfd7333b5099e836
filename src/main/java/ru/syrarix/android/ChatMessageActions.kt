/*
 * Builds the chat message action UI: a bottom sheet of reply, edit and delete choices that
 * switches in place to an edit dialog or a delete dialog, plus a reaction picker popup and
 * animated reaction glyphs. ChatMessageActions works out permissions from the message row, flags
 * in model.content and time limits counted from the message's creation time. It keeps the current
 * stage and the draft text in saveable state keyed by message id. ChatReactionPopup places a
 * picker next to a message and keeps it inside the visible message area. ChatReactionGlyph replays
 * the AnimatedEmoji animation whenever the shown glyph changes.
 */
package ru.syrarix.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.sin
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Keeps only the non-blank entries of "allowed_reactions"; a missing or non-array value gives an
 * empty list.
 */
fun JSONObject.reactionOptions(): List<String> {
    val values = optJSONArray("allowed_reactions")
        ?.let { list -> List(list.length()) { list.optString(it) }.filter(String::isNotBlank) }
    return values ?: emptyList()
}

@Composable
fun ChatMessageActions(
    model: NativeModel,
    row: JSONObject,
    onReply: (() -> Unit)?,
    onUpdated: (JSONObject) -> Unit,
    onClose: () -> Unit,
) {
    val messageId = row.optLong("id")
    val text = row.text("body")
    // The stage is one of "actions", "edit" or "delete", and any other value falls through to the
    // sheet. Keying by messageId resets the stage and the draft when another message is opened.
    var stage by rememberSaveable(messageId) { mutableStateOf("actions") }
    // The state object itself is kept so the edit button can read and write the same draft that
    // the text field edits.
    val editedBodyState = rememberSaveable(messageId) { mutableStateOf(text) }
    var editedBody by editedBodyState
    // An unparseable timestamp gives 0, which zeroes both deadlines below; with a non-negative
    // clock, editing and deleting are then both refused.
    val createdAtMs = remember(row.text("created_at")) { chatSentAtMillis(row.text("created_at")) } ?: 0L
    val limits = model.content.optJSONObject("message_action_limits")
    // Limits are in seconds. For example, created at 1_000_000 ms with the default 7200 s gives an
    // edit deadline of 1_000_000 + 7_200_000 = 8_200_000 ms.
    val editDeadline = if (createdAtMs > 0) createdAtMs + (limits?.optLong("edit", 7200L) ?: 7200L) * 1000L else 0L
    val deleteDeadline = if (createdAtMs > 0) createdAtMs + (limits?.optLong("delete", 86400L) ?: 86400L) * 1000L else 0L
    // Refreshes the clock exactly when each deadline passes.
    val nowMs by produceState(model.chatTimeMillis(), messageId, editDeadline, deleteDeadline, model.content.optLong("action_server_time")) {
        // Reads the time once on start, so a restart caused by a key change shows the current time
        // at once.
        value = model.chatTimeMillis()
        // Sorting makes the earlier deadline wait first, and the second delay is measured from the
        // time after that first wait. Deadlines already past are skipped without waiting.
        listOf(editDeadline, deleteDeadline).sorted().forEach { deadline ->
            val delayMs = deadline - model.chatTimeMillis()
            if (delayMs > 0) {
                delay(delayMs)
                value = model.chatTimeMillis()
            }
        }
    }
    val actionsEnabled = model.content.optBoolean("message_actions")
    val own = row.optBoolean("mine")
    val withinEdit = nowMs < editDeadline
    // Editing needs an own message, actions enabled, an open edit window, non-blank text, no
    // bundled sticker, no meeting point and permission to send.
    val canEdit = own && actionsEnabled && withinEdit && text.isNotBlank() &&
        row.bundledChatSticker() == null && ChatMeetingPoint.fromMessage(text) == null &&
        model.content.optBoolean("can_send")
    // Hiding depends only on the server flag, not on ownership or time.
    val canHide = model.content.optBoolean("message_hide")
    val canDelete = own && actionsEnabled && nowMs < deleteDeadline

    when (stage) {
        "edit" -> {
            // Dismissal is ignored while model.working, so the dialog stays open during a request.
            AppAlertDialog(
                onDismissRequest = { if (!model.working) onClose() },
                title = { Text("Изменить сообщение") },
                confirmButton = {
                    ChatMessageActionsEditButton(
                        model = model,
                        id = messageId,
                        textState = editedBodyState,
                        onUpdated = onUpdated,
                        onClose = onClose,
                        canEdit = canEdit,
                        body = text,
                    )()
                },
                dismissButton = {
                    TextButton(onClick = onClose, enabled = !model.working) { Text("Закрыть") }
                },
                text = {
                    if (!withinEdit) {
                        // When the edit window closes while the dialog is open, the clock update
                        // swaps the field for this notice.
                        Text("Срок редактирования истёк.")
                    } else {
                        // An edit is kept if it fits max_length (default 3_000) or makes the text
                        // shorter. A 3_100-character draft with a 3_000 limit can therefore still
                        // be trimmed, but it can never grow.
                        OutlinedTextField(
                            value = editedBody,
                            onValueChange = { value ->
                                val limit = model.content.optInt("max_length", 3_000)
                                if (value.length <= limit || value.length < editedBody.length)
                                    editedBody = value
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !model.working,
                            maxLines = 6,
                            minLines = 2,
                        )
                    }
                },
            )
        }
        "delete" -> {
            // canDelete is passed as the delete-for-all permission; hiding is decided inside the
            // dialog from message_hide.
            ChatDeleteMessageDialog(
                model = model,
                row = row,
                canDeleteForAll = canDelete,
                onUpdated = onUpdated,
                onClose = onClose,
            )
        }
        else -> {
            // Like the dialogs, the sheet cannot be dismissed while model.working.
            AppBottomSheet(onDismissRequest = { if (!model.working) onClose() }) {
                Column(
                    Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Действия с сообщением", style = MaterialTheme.typography.titleLarge)
                    // Reply is offered only when the caller passes a callback.
                    onReply?.let { reply ->
                        TextButton(reply) { Text("Ответить") }
                    }
                    if (canEdit) {
                        TextButton({ stage = "edit" }) { Text("Изменить") }
                    }
                    // One Delete entry covers both hiding and deleting; the dialog decides which
                    // of them to offer.
                    if ((canHide || canDelete)) {
                        TextButton({ stage = "delete" }) { Text("Удалить") }
                    }
                    // Shown when there is no reply callback and neither hiding nor deleting is
                    // allowed.
                    if (onReply == null && !canHide && !canDelete) {
                        Text(
                            "Срок изменения сообщения истёк.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a delete confirmation whose confirm slot is built by ChatDeleteMessageDialogContent from
 * the message id, the message_hide flag and canDeleteForAll. Dismissing and closing are blocked
 * while model.working. The defaults let callers open it without delete-for-all permission and
 * without an update callback.
 */
@Composable
fun ChatDeleteMessageDialog(
    model: NativeModel,
    row: JSONObject,
    canDeleteForAll: Boolean = false,
    onUpdated: (JSONObject) -> Unit = {},
    onClose: () -> Unit,
) {
    val messageId = row.optLong("id")
    val canHide = model.content.optBoolean("message_hide")
    AppAlertDialog(
        onDismissRequest = { if (!model.working) onClose() },
        title = { Text("Удалить сообщение?") },
        confirmButton = { ChatDeleteMessageDialogContent(canHide, model, messageId, onUpdated, onClose, canDeleteForAll)() },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !model.working) { Text("Закрыть") }
        },
    )
}

/**
 * Shows a focusable reaction picker anchored to a message and keeps it inside messageArea and away
 * from the window edges. The row width is the screen width minus 38 dp, at least 44 dp, split into
 * 44 dp cells: a 360 dp screen gives 322 dp and 7 columns. The grid itself comes from
 * ChatReactionPopupContent.
 */
@Composable
fun ChatReactionPopup(
    row: JSONObject,
    options: List<String>,
    enabled: Boolean,
    messageArea: androidx.compose.ui.unit.IntRect,
    onClose: () -> Unit,
    onReaction: (String) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val gapPx = with(LocalDensity.current) { 7.dp.roundToPx() }
    val edgePx = with(LocalDensity.current) { 10.dp.roundToPx() }
    val maxRowWidth = (LocalConfiguration.current.screenWidthDp - 38).coerceAtLeast(44)
    val columns = (maxRowWidth / 44).coerceAtLeast(1)
    // The provider is rebuilt only when the message area or the pixel sizes change.
    val placement = remember(messageArea, gapPx, edgePx) {
        object : PopupPositionProvider {
            // Prefers the spot above the anchor; goes below when the top doesn't fit the message area.
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // In LTR the popup starts at the anchor's left edge. In RTL its right edge lines
                // up with the anchor's right edge.
                val minX = if (layoutDirection == LayoutDirection.Ltr) anchorBounds.left else anchorBounds.right - popupContentSize.width
                // coerceAtLeast keeps maxX at or above edgePx, so the later coerceIn never gets an
                // empty range, even for a popup wider than the window.
                val maxX = (windowSize.width - popupContentSize.width - edgePx).coerceAtLeast(edgePx)
                val preferredY = anchorBounds.top - popupContentSize.height - gapPx
                val minY = maxOf(edgePx, messageArea.top + gapPx)
                val bottomLimit = minOf(windowSize.height - edgePx, messageArea.bottom - gapPx)
                // maxY never falls below minY, for the same reason.
                val maxY = (bottomLimit - popupContentSize.height).coerceAtLeast(minY)
                // Example: messageArea.top 100, gap 7, edge 10 gives minY 107. An anchor top of
                // 150 and a popup height of 80 give preferredY 63, which is too high, so placing
                // the popup below is tried.
                val y = if (preferredY >= minY) preferredY else {
                    val below = anchorBounds.bottom + gapPx
                    // The popup goes below if it fits there, or if there is more room below the
                    // anchor than above it. Otherwise it stays above and the clamp pulls it down
                    // to minY.
                    if (below <= maxY || (anchorBounds.top - minY) < (bottomLimit - anchorBounds.bottom)) below else preferredY
                }
                return IntOffset(minX.coerceIn(edgePx, maxX), y.coerceIn(minY, maxY))
            }
        }
    }

    Popup(
        popupPositionProvider = placement,
        onDismissRequest = onClose,
        properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
    ) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = appMenuColor(),
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, scheme.outlineVariant),
        ) {
            ChatReactionPopupContent(
                room = maxRowWidth,
                perRow = columns,
                options = options,
                row = row,
                colors = scheme,
                enabled = enabled,
                onReaction = onReaction,
            )
        }
    }
}

/**
 * Returns up to two reaction keys whose count is positive, in the object's key order and joined by
 * a space. Entries without a count are treated as 0 and skipped, and a row without reactions gives
 * "".
 */
fun chatReactionGlyphs(row: JSONObject): String {
    val reactions = row.optJSONObject("reactions") ?: return ""
    return reactions.keys().asSequence()
        .filter { reactions.optJSONObject(it)?.optInt("count", 0) ?: 0 > 0 }
        .take(2)
        .joinToString(" ")
}

@Composable
fun ChatReactionGlyph(glyph: String, modifier: Modifier = Modifier) {
    // Holds the last glyph shown; it is not keyed, so it survives changes to glyph.
    val shownGlyph = remember { mutableStateOf(glyph) }
    val progress = remember { Animatable(1f) }
    LaunchedEffect(glyph) {
        // On first composition the remembered glyph already equals glyph, so the first appearance
        // does not animate. An empty glyph also snaps to rest.
        if (shownGlyph.value == glyph || glyph.isEmpty()) {
            shownGlyph.value = glyph
            progress.snapTo(1f)
        } else {
            shownGlyph.value = glyph
            progress.snapTo(0f)
            // A change, such as "👍" becoming "👍 ❤", plays a 410 ms linear run from 0 to 1.
            progress.animateTo(1f, tween(410, easing = LinearEasing))
        }
    }
    // Progress is passed as a lambda so that graphicsLayer reads it while drawing, without
    // recomposing the Text on every frame.
    if (glyph.isNotEmpty()) AnimatedEmoji(glyph, { progress.value }, modifier, MaterialTheme.typography.labelMedium)
}

/**
 * Each curve below is zero at t = 0 and t = 1, so the glyph always starts and ends in its normal
 * pose.
 */
@Composable
internal fun AnimatedEmoji(glyph: String, progress: () -> Float, modifier: Modifier = Modifier, style: TextStyle) {
    Text(
        glyph,
        modifier = modifier.graphicsLayer {
            val t = progress()
            // settle rises from 0 to a peak of 1 at t = 0.5 and falls back to 0 at t = 1.
            val settle = sin(t * Math.PI).toFloat()
            // ringing makes two full swings that fade out; at t = 0.125 it is 1 × 0.875 = 0.875.
            val ringing = sin(t * 4 * Math.PI).toFloat() * (1f - t)
            // Only the first space-separated glyph picks the curve, so "👍 ❤" moves the whole text
            // as a thumbs-up.
            when (glyph.substringBefore(' ')) {
                "👍" -> {
                    translationY = -6.dp.toPx() * settle
                    rotationZ = -12f * settle
                    scaleX = 1f + .17f * settle
                    // Copying scaleX keeps the scaling uniform.
                    scaleY = scaleX
                }
                "😂", "😄", "🤣" -> {
                    rotationZ = 19f * ringing
                    translationY = -3.dp.toPx() * settle
                    scaleX = 1f + .14f * settle
                    scaleY = scaleX
                }
                "🔥" -> {
                    // Three swings, scaled by settle so the flicker fades in and out.
                    val flicker = sin(t * 6 * Math.PI).toFloat() * settle
                    translationY = -3.dp.toPx() * settle
                    rotationZ = 12f * flicker
                    scaleY = 1f + .28f * settle
                }
                "👏" -> {
                    rotationZ = 20f * ringing
                    scaleX = 1f + .16f * settle
                    scaleY = 1f - .10f * settle
                }
                "❤", "❤️" -> {
                    val beat = sin(t * 2 * Math.PI).toFloat()
                    // The squared beat peaks twice, at t = 0.25 and t = 0.75 with scale 1.26, and
                    // returns to 1 at t = 0.5 and t = 1.
                    scaleX = 1f + .26f * beat * beat
                    scaleY = scaleX
                }
                "😮" -> {
                    scaleX = 1f + .19f * settle
                    scaleY = 1f + .31f * settle
                    translationY = -2.dp.toPx() * settle
                }
                "😢" -> {
                    translationY = 3.dp.toPx() * settle
                    rotationZ = -10f * settle
                    scaleY = 1f - .11f * settle
                }
                "🙏" -> {
                    translationY = -4.dp.toPx() * settle
                    rotationZ = 7f * settle
                    scaleY = 1f + .20f * settle
                }
                else -> {
                    // Glyphs without their own curve get a plain pop that peaks at scale 1.23 at
                    // the midpoint.
                    scaleX = 1f + .23f * settle
                    scaleY = scaleX
                }
            }
        },
        maxLines = 1,
        style = style,
    )
}
