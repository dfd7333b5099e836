/*
 * Shows a pending chat attachment and manages camera capture files that the app serves through its
 * own FileProvider authority ending in ".updates". createChatCameraTarget makes an empty temp file
 * for the camera to write into, and clearChatCameraPhoto later deletes such a capture. The delete
 * only happens when the uri matches that authority and the "chat-camera" first path segment.
 * ChatAttachmentDraft draws the draft row. It loads the file's display name and a photo thumbnail
 * off the main thread, keyed on the uri, and falls back to a kind icon.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Other uris, such as gallery or document picks, are never deleted here, because the app does not
 * own them.
 */
fun clearChatCameraPhoto(context: Context, uri: Uri) {
    val isCameraCapture = uri.authority == "${context.packageName}.updates" &&
            uri.pathSegments.firstOrNull() == "chat-camera"
    if (isCameraCapture) {
        // Any exception from the resolver is dropped, so the caller does not have to check whether
        // the file still exists.
        runCatching { context.contentResolver.delete(uri, null, null) }
    }
}

/**
 * Prepares an empty capture file under cache/chat-camera. The key is its FileProvider uri for the
 * camera, the value the same uri as text, to keep while the camera app is in front.
 */
internal fun createChatCameraTarget(context: Context): Map.Entry<Uri, String> {
    // The result of mkdirs is ignored. An existing directory is fine, and if the directory cannot
    // be made, createTempFile throws the IOException instead.
    val directory = File(context.cacheDir, "chat-camera").apply { mkdirs() }
    // createTempFile adds a unique part to the name, so each capture gets a new "capture-….jpg"
    // and earlier captures are not overwritten.
    val file = File.createTempFile("capture-", ".jpg", directory)
    // getUriForFile throws IllegalArgumentException if the provider's configured paths do not
    // cover this file.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".updates", file)
    return java.util.AbstractMap.SimpleImmutableEntry(uri, uri.toString())
}

@Composable
internal fun ChatAttachmentDraft(
    uri: Uri,
    kind: String,
    containerColor: Color,
    enabled: Boolean,
    onRemove: () -> Unit
) {
    val context = LocalContext.current
    // Any kind other than "video" or "file" gets the photo title and icon, but only the exact kind
    // "photo" gets a thumbnail.
    val title = when (kind) {
        "video" -> "Видео"
        "file" -> "Документ"
        else -> "Фото"
    }
    val icon = when (kind) {
        "video" -> R.drawable.kd_chat_video
        "file" -> R.drawable.kd_chat_document
        else -> R.drawable.kd_chat_gallery
    }
    // Keying on uri restarts the lookup when the attachment changes. Resetting to "" first hides
    // the previous file's name while the new query runs.
    val fileName by produceState("", uri) {
        value = ""
        value = withContext(Dispatchers.IO) {
            // Camera captures from the app's own provider skip the query, so they show no file
            // name.
            if (uri.authority == "${context.packageName}.updates") {
                ""
            } else {
                // A null cursor, an empty cursor, a null column or a thrown error all end up as
                // "".
                runCatching {
                    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
                        }.orEmpty()
                }.getOrDefault("")
            }
        }
    }
    // Resetting to null first means a stale thumbnail never shows for a new uri or kind.
    val preview by produceState<ImageBitmap?>(null, uri, kind) {
        value = null
        if (kind != "photo") {
            return@produceState
        }
        value = try {
            readLocalImage(context, uri, 176).asImageBitmap()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A decode failure leaves preview null, so the kind icon is drawn instead.
            null
        }
    }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = containerColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            preview?.let { image ->
                Image(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(MaterialTheme.shapes.small),
                    bitmap = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop
                )
            } ?: Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(title, style = MaterialTheme.typography.labelLarge)
                // With a blank name, for example a camera capture or a failed lookup, only the
                // title line shows.
                if (fileName.isNotBlank()) {
                    Text(
                        text = fileName,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // When enabled is false, the attachment cannot be removed.
            IconButton(onClick = onRemove, enabled = enabled) {
                Icon(Icons.Rounded.Close, "Убрать вложение")
            }
        }
    }
}
