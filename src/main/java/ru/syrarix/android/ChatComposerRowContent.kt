/*
 * Draws the chat composer's input row as a composable function object. While a voice note is
 * recording it shows only the recording-time text; otherwise it shows an emoji toggle, the message
 * field and an attach button. The row keeps no state of its own: it reads and writes the caller's
 * MutableState holders. Both the emoji toggle and the quick-reply action hide the keyboard and
 * clear focus before raising their panel.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

internal class ChatComposerRowContent(
    private val voice: ChatVoiceDraft,
    private val model: NativeModel,
    private val choosingEmoji: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val maxTextLength: Int,
    private val message: MutableState<TextFieldValue>,
    private val composerFocus: FocusRequester,
    private val attachment: Uri?,
    private val draftPrefix: String,
    private val choosingReply: MutableState<Boolean>,
    private val context: Context,
    private val attachmentUri: MutableState<String>,
    private val attachmentKind: MutableState<String>,
    private val emojiButtonBounds: MutableState<Rect>,
    private val colors: ColorScheme,
    private val meeting: MutableState<ChatMeetingPoint?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (voice.recording) {
            Box(
                modifier =
                    Modifier
                        .heightIn(min = 48.dp)
                        .padding(start = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                ChatRecordingText(voice.recordingSince)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Its root-relative bounds are written to emojiButtonBounds on every layout pass,
                // so the stored rectangle follows the button when it moves.
                IconButton(
                    onClick = {
                        choosingEmoji.value = !choosingEmoji.value
                        if (choosingEmoji.value) {
                            // The keyboard and focus are cleared only when the panel opens, so
                            // closing it leaves focus as it was. If keyboard is null, only focus
                            // is cleared.
                            keyboard?.hide()
                            focus.clearFocus()
                        }
                    },
                    modifier = Modifier.onGloballyPositioned { emojiButtonBounds.value = it.boundsInRoot() },
                    enabled = !model.working,
                ) {
                    // EmojiIconContent is constructed and then invoked with the trailing (), the
                    // same pattern this class uses.
                    EmojiIconContent(choosingEmoji, colors)()
                }
                // With a limit of 10 and a current text of 12 characters, an edit down to 11 is
                // accepted. An edit up to 13 is dropped and the field keeps its old value.
                ChatComposerField(
                    message = message.value,
                    onMessageChange = { next ->
                        // Accept edits within the limit, or ones that shorten an over-long text
                        if (next.text.length <= maxTextLength || next.text.length < message.value.text.length) message.value = next
                    },
                    modifier = Modifier.weight(1f).focusRequester(composerFocus),
                    enabled = !model.working,
                    hint = if (attachment == null) "Сообщение" else "Подпись к вложению",
                )
                // A new pick clears the old attachment only when the two differ, so picking the
                // same Uri again keeps it. The quick action closes the emoji panel before it sets
                // choosingReply.
                ChatAttachButton(
                    model = model,
                    append = { line -> append(draftPrefix, maxTextLength, message, line) },
                    quick = { choosingEmoji.value = false; keyboard?.hide(); focus.clearFocus(); choosingReply.value = true },
                    onMeeting = { meeting.value = it },
                    onAttachment = { next, nextKind ->
                        if (next != attachment) clearAttachment(attachment, context, attachmentUri)
                        attachmentUri.value = next.toString(); attachmentKind.value = nextKind
                    },
                )
            }
        }
    }
}
