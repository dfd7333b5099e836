/*
 * Builds the profile-photo editor screen: a header with a close button, a scrollable body for
 * positioning and zooming the picked image, and a footer with cancel and save. The screen keeps no
 * state of its own. Crop, loading, error, save-attempt, replacement and revision values live in
 * MutableState holders passed in by the caller, so changes made here are visible outside.
 * Gestures, the slider and the reset button all write the same crop state, which the crop area,
 * the zoom label and the small preview read back. Saving marks the attempt and hands the crop,
 * plus the bitmap when it is a replacement, to model.launchWork. model.working and model.error
 * then drive the progress bar, the enabled buttons and the error line.
 */
package ru.syrarix.android

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Holds every input of the editor so that calling the instance draws the screen; invoke is
 * composable and must run inside composition. preview feeds the editing controls, while bitmap is
 * what the footer uploads.
 */
internal class AvatarEditorContent(
    private val onClose: () -> Unit,
    private val model: NativeModel,
    private val preview: ImageBitmap?,
    private val enabled: Boolean,
    private val colors: androidx.compose.material3.ColorScheme,
    private val displayName: String,
    private val pick: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    private val crop: MutableState<AvatarCrop>,
    private val reading: MutableState<Boolean>,
    private val readError: MutableState<String>,
    private val savingAttempted: MutableState<Boolean>,
    private val bitmap: Bitmap?,
    private val replacement: MutableState<Boolean>,
    private val revision: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(modifier = Modifier.fillMaxWidth(), color = appMenuColor()) { AvatarEditorHeader(onClose, model) }
            HorizontalDivider()
            // weight(1f) gives the body all the height left between header and footer, so the
            // footer stays in place while only the body scrolls. The width is capped at 480dp on
            // wide screens.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Editing controls appear only once a preview exists. Otherwise the hint shows
                // only when nothing is loading and no read error is set, so it never appears next
                // to the progress bar or an error.
                if (preview != null) {
                    AvatarCropArea(
                        bitmap = preview,
                        crop = crop.value,
                        enabled = enabled,
                        // Gesture values are forwarded unchanged to the crop's own transform
                        onTransform = { viewport, centroid, pan, zoom -> crop.value = crop.value.transform(preview, viewport, centroid, pan, zoom) },
                    )
                    Text("Перетащите фото или разведите пальцы", modifier = Modifier.fillMaxWidth(), color = colors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        // Zoom is a factor shown as a rounded percentage, for example 1.5 displays
                        // as 150%.
                        Text("Масштаб ${(crop.value.zoom * 100).roundToInt()}%", style = MaterialTheme.typography.labelLarge)
                        // Reset is enabled only while the crop differs from a default AvatarCrop,
                        // so it is disabled right after a reset.
                        TextButton({ crop.value = AvatarCrop() }, enabled = enabled && crop.value != AvatarCrop()) { AvatarEditorResetLabel() }
                    }
                    // The slider limits zoom to 1–4 (100%–400%) and changes only zoom through
                    // copy, keeping the current offsets, while gestures replace the whole crop
                    // through transform.
                    Slider(
                        value = crop.value.zoom,
                        onValueChange = { crop.value = crop.value.copy(zoom = it) },
                        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "Масштаб фото" },
                        enabled = enabled,
                        valueRange = 1f..4f,
                        colors = SliderDefaults.colors(inactiveTrackColor = colors.outlineVariant),
                    )
                    AvatarCropPreview(preview, crop.value, displayName)
                } else if (!reading.value && readError.value.isBlank()) {
                    Text("Выберите фотографию из галереи.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                if (reading.value || model.working) LinearProgressIndicator(Modifier.fillMaxWidth())
                // A read error takes precedence. The model's error is shown only after a save was
                // attempted, so it stays hidden until the user presses save.
                val errorText = readError.value.ifBlank { if (savingAttempted.value) model.error else "" }
                if (errorText.isNotBlank()) Text(errorText, color = colors.error)
                // Opens the system content picker filtered to image MIME types; the chosen Uri
                // goes to the callback registered with the launcher.
                OutlinedButton({ pick.launch("image/*") }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled, shape = MaterialTheme.shapes.medium) { AvatarEditorPickLabel(preview) }
            }
            HorizontalDivider()
            Surface(modifier = Modifier.fillMaxWidth(), color = appMenuColor()) {
                AvatarEditorFooter(preview, enabled, model, bitmap, onClose, savingAttempted, replacement, revision, crop)
            }
        }
    }
}

@Composable
private fun AvatarEditorHeader(onClose: () -> Unit, model: NativeModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Closing is blocked while the photo is being saved.
        IconButton(onClose, enabled = !model.working) { Icon(Icons.Outlined.Close, contentDescription = "Закрыть") }
        Text("Фото профиля", style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun RowScope.AvatarEditorResetLabel() {
    Text("Сбросить")
}

@Composable
private fun RowScope.AvatarEditorPickLabel(preview: ImageBitmap?) {
    Text(if (preview == null) "Выбрать фото" else "Выбрать другое фото")
}

/**
 * Cancel and save. Saving sends the crop, with the picked image only when it replaces the saved one.
 */
@Composable
private fun AvatarEditorFooter(
    preview: ImageBitmap?,
    enabled: Boolean,
    model: NativeModel,
    bitmap: Bitmap?,
    onClose: () -> Unit,
    savingAttempted: MutableState<Boolean>,
    replacement: MutableState<Boolean>,
    revision: MutableState<String>,
    crop: MutableState<AvatarCrop>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), Arrangement.spacedBy(8.dp, Alignment.End), Alignment.CenterVertically) {
        // Cancel follows the same rule as the header close button: it is disabled while the model
        // is working.
        TextButton(onClose, enabled = !model.working) { Text("Отмена") }
        Button(
            {
                // Set before the request starts, so any model error from this save becomes visible
                // in the body.
                savingAttempted.value = true
                // When the picked image does not replace the saved one, the request carries no
                // image, only the crop and revision.
                val image = if (replacement.value) bitmap else null
                // The crop is read once here, so the request uses the values from the moment save
                // was pressed, even if the crop changes later.
                val value = crop.value
                model.launchWork { saveAvatarRequest(image, revision.value, value.zoom, value.x, value.y, onClose) }
            },
            enabled = enabled && preview != null,
        ) { Text("Сохранить") }
    }
}
