/*
 * Builds the scrollable chat attachment menu shown in a sheet. Each option closes the menu through
 * menuOpen, then either starts a system picker through one of the launchers or sets a state flag
 * that the caller observes. The media and document options appear only when the matching key in
 * caps is true. optBoolean returns false for a missing key, so an empty caps object leaves only
 * the last three options. The camera option stores the capture URI in cameraUri before launching,
 * so the result handler can find the file.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File

@Composable
@Suppress("LongMethod", "LongParameterList")
private fun ChatAttachMenuSheet(
    caps: JSONObject,
    photoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    cameraUri: MutableState<String>,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    videoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    onQuick: () -> Unit,
    model: NativeModel,
    meetingPicker: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    warning: MutableState<String>,
    listingsOpen: MutableState<Boolean>,
) {
    // The menu height is capped at three quarters of the screen height (an 800dp screen gives
    // 600dp), and longer content scrolls inside that limit.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.75f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 14.dp),
    ) {
        Text(
            "Добавить в сообщение",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
        )
        if (caps.optBoolean("photo")) {
            ChatAttachmentOption(
                R.drawable.kd_chat_gallery,
                "Фото из галереи",
            ) {
                // Every option clears menuOpen before acting, so the sheet is gone before the
                // picker or the next dialog appears.
                menuOpen.value = false
                photoLauncher.launch("image/*")
            }
        }
        if (caps.optBoolean("camera")) {
            ChatAttachmentOption(R.drawable.kd_chat_camera, "Сделать фото") {
                menuOpen.value = false
                // Creating the directory and the file, building the URI and launching all run
                // inside runCatching, so an exception from any of these steps goes to onFailure.
                runCatching {
                    val dir =
                        File(context.cacheDir, "chat-camera").apply { mkdirs() }
                    // createTempFile adds a unique part to the name, so repeated captures in the
                    // same directory never reuse a file.
                    val file = File.createTempFile("capture-", ".jpg", dir)
                    // getUriForFile throws if the file is outside the paths set for this
                    // authority, and that case also lands in onFailure.
                    val uri =
                        FileProvider.getUriForFile(
                            context,
                            context.packageName + ".updates",
                            file,
                        )
                    // The URI string is saved before launch because the camera result reports only
                    // success, not where the photo was written.
                    cameraUri.value = uri.toString()
                    cameraLauncher.launch(uri)
                }.onFailure {
                    // Any non-blank stored URI is passed to clearChatCameraPhoto before the value
                    // is reset to empty.
                    if (cameraUri.value.isNotBlank()) {
                        clearChatCameraPhoto(context, Uri.parse(cameraUri.value))
                    }
                    cameraUri.value = ""
                    warning.value = "Не удалось открыть камеру. Выберите фото из галереи."
                }
            }
        }
        if (caps.optBoolean("video")) {
            ChatAttachmentOption(
                R.drawable.kd_chat_video,
                "Выбрать видео",
                "MP4 до 8 МБ",
            ) {
                menuOpen.value = false
                videoLauncher.launch("video/mp4")
            }
        }
        if (caps.optBoolean("file")) {
            ChatAttachmentOption(
                R.drawable.kd_chat_document,
                "Документ",
                "PDF, DOCX или TXT до 8 МБ",
            ) {
                menuOpen.value = false
                // The picker gets the MIME type of every ChatDocumentFormat entry, in declaration
                // order.
                fileLauncher.launch(
                    ChatDocumentFormat.entries.map(ChatDocumentFormat::mime).toTypedArray(),
                )
            }
        }
        // The divider is drawn only when at least one option above it was shown, so the list never
        // starts with a separator.
        if (
            caps.optBoolean("photo") ||
            caps.optBoolean("camera") ||
            caps.optBoolean("video") ||
            caps.optBoolean("file")
        ) {
            HorizontalDivider(
                Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 8.dp,
                ),
            )
        }
        ChatAttachmentOption(
            R.drawable.kd_chat_quick,
            "Быстрые ответы",
            "Вставить фразу в черновик",
        ) {
            menuOpen.value = false
            onQuick()
        }
        ChatAttachmentOption(
            R.drawable.kd_chat_listing,
            "Моё объявление",
        ) {
            menuOpen.value = false
            // The listing picker is opened before the load starts, so it can show the choices once
            // the model has them.
            listingsOpen.value = true
            model.loadChatListingChoices()
        }
        ChatAttachmentOption(R.drawable.kd_chat_pin, "Место встречи") {
            menuOpen.value = false
            meetingPicker.value = true
        }
    }
}
