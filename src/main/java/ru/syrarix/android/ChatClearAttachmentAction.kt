/*
 * Packages the attachment Uri, context and attachment-string state into a no-argument callback
 * that forwards them to clearAttachment.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ChatClearAttachmentAction(
    private val attachment: Uri?,
    private val context: Context,
    private val attachmentUri: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clearAttachment(attachment, context, attachmentUri)
    }
}
