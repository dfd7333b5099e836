/*
 * Shows a full-screen dialog for choosing and framing a square avatar crop from a bitmap. The
 * editor keeps its bitmap, crop, revision, replacement, reading, readError and savingAttempted in
 * remembered state and passes those holders on to AvatarEditorContent and pickAvatarImage. When
 * editing an existing avatar, a launched effect first loads the saved source and crop; picking a
 * new file replaces them. AvatarCropArea draws the bitmap behind a dimmed circular mask and
 * reports pinch and pan gestures, and AvatarCropPreview draws the same source square at profile
 * size. readLocalImage decodes a picked image scaled so that its longer edge fits within maxEdge.
 */
package ru.syrarix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import org.json.JSONObject
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Diameter of the crop circle as a share of the crop area's shorter side; gesture handling and
 * drawing both use it, so reported and drawn frame sizes match.
 */
private const val AvatarFrameFraction = 0.86f

@Composable
fun AvatarEditor(
    model: NativeModel,
    existing: Boolean,
    displayName: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val image = remember { mutableStateOf<Bitmap?>(null) }
    val crop = remember { mutableStateOf(AvatarCrop()) }
    val revision = remember { mutableStateOf("") }
    val replacement = remember { mutableStateOf(false) }
    // Starts true only when a saved avatar must be loaded, so the editor is disabled from the
    // first frame until that load finishes.
    val reading = remember { mutableStateOf(existing) }
    val readError = remember { mutableStateOf("") }
    val savingAttempted = remember { mutableStateOf(false) }

    // Keyed on existing, so it reruns only if that flag changes; with existing false nothing is
    // loaded and reading is already false.
    LaunchedEffect(existing) {
        if (!existing) return@LaunchedEffect
        try {
            val payload = model.loadAvatarSource()
            // The revision is stored before the image is decoded, so it is kept even if decoding
            // later throws.
            revision.value = payload.text("revision")
            image.value = withContext(Dispatchers.IO) { loadAvatarBitmap(payload) }
            val saved = payload.optJSONObject("crop")
            // Saved values are clamped and missing ones defaulted; for example a stored
            // avatar_zoom of 6 becomes 4, and a missing crop object gives zoom 1 with x and y at
            // 0.5.
            crop.value = AvatarCrop(
                zoom = (saved?.optDouble("avatar_zoom", 1.0) ?: 1.0).toFloat().coerceIn(1f, 4f),
                x = (saved?.optDouble("avatar_x", 0.5) ?: 0.5).toFloat().coerceIn(0f, 1f),
                y = (saved?.optDouble("avatar_y", 0.5) ?: 0.5).toFloat().coerceIn(0f, 1f),
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so that leaving the composition cancels the load instead of showing the
            // read error.
            throw cancelled
        } catch (_: Exception) {
            readError.value = "Не удалось открыть текущее фото. Можно выбрать другое."
        } finally {
            // Runs on success, failure and cancellation alike, so the editor never stays stuck in
            // the reading state.
            reading.value = false
        }
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.also {
            scope.launch { pickAvatarImage(context, it, reading, readError, savingAttempted, image, crop, replacement) }
        }
    }
    val colors = MaterialTheme.colorScheme
    // Controls are disabled while an image is being read or the model reports work in progress.
    val canAct = !reading.value && !model.working
    val bitmap = image.value
    // Converted only when the bitmap instance changes, not on every recomposition.
    val preview = remember(bitmap) { bitmap?.asImageBitmap() }

    Dialog(
        onDismissRequest = { if (!model.working) onClose() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        MatchSheetSystemBars()
        val dialogView = LocalView.current
        // Runs after every successful composition, so the window settings are applied again
        // whenever the dialog recomposes.
        SideEffect {
            val window = (dialogView.parent as? DialogWindowProvider)?.window
            window?.let {
                // Turns off the dialog window's background dimming.
                it.setDimAmount(0f)
                // The dialog has its own window: keep its status bar transparent and undimmed.
                it.statusBarColor = android.graphics.Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // This window property exists only from API 29, hence the version check.
                    it.isStatusBarContrastEnforced = false
                }
            }
        }
        Surface(Modifier.fillMaxSize(), color = colors.background) {
            AvatarEditorContent(
                onClose = onClose,
                model = model,
                preview = preview,
                enabled = canAct,
                colors = colors,
                displayName = displayName,
                pick = pick,
                crop = crop,
                reading = reading,
                readError = readError,
                savingAttempted = savingAttempted,
                bitmap = bitmap,
                replacement = replacement,
                revision = revision,
            )()
        }
    }
}

@Composable
internal fun AvatarCropArea(
    bitmap: ImageBitmap,
    crop: AvatarCrop,
    enabled: Boolean,
    onTransform: (side: Float, center: Offset, pan: Offset, zoom: Float) -> Unit,
) {
    // pointerInput restarts only when bitmap or enabled changes, so gestures read the latest
    // callback through this state instead of keeping a stale one.
    val currentTransform = rememberUpdatedState(onTransform)
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(1.2f).clip(MaterialTheme.shapes.large)
            .background(Color(0xFF252930)).semantics { contentDescription = "Область кадрирования фото" }
            .pointerInput(bitmap, enabled) {
                // When disabled, the pointer block returns at once and no gestures are detected.
                if (enabled) detectTransformGestures { centroid, pan, zoom, _ ->
                    val frameSide = minOf(size.width, size.height) * AvatarFrameFraction
                    // Skips events until the area has a non-zero size.
                    if (frameSide > 0f) {
                        val viewCenter = Offset(size.width / 2f, size.height / 2f)
                        // The centroid is sent relative to the view center, matching the frame
                        // drawn centred below.
                        currentTransform.value(frameSide, centroid - viewCenter, pan, zoom)
                    }
                }
            },
    ) {
        // With a 360 by 300 area the frame side is 300 times 0.86, which is 258.
        val frameSide = size.minDimension * AvatarFrameFraction
        val sourceSide = crop.side(bitmap)
        val origin = crop.origin(bitmap, sourceSide)
        // Screen pixels per source pixel; for example a 1000-pixel source side in a 258-pixel
        // frame gives 0.258.
        val scale = frameSide / sourceSide
        val frame = Rect(Offset(center.x - frameSide / 2, center.y - frameSide / 2), Size(frameSide, frameSide))
        // The whole bitmap is drawn scaled and shifted so that the crop origin lands on the
        // frame's top-left corner; parts outside the frame stay visible but dimmed.
        drawImage(
            bitmap,
            dstOffset = IntOffset(
                (frame.left - origin.x * scale).roundToInt(),
                (frame.top - origin.y * scale).roundToInt(),
            ),
            dstSize = IntSize((bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt()),
        )
        drawPath(
            Path().apply {
                // With even-odd filling, the overlap of the full rectangle and the oval is left
                // unfilled, so only the area outside the circle is darkened.
                fillType = PathFillType.EvenOdd
                addRect(Rect(Offset.Zero, size))
                addOval(frame)
            },
            Color.Black.copy(alpha = 0.58f),
        )
        drawCircle(Color.White, frameSide / 2, style = Stroke(1.5.dp.toPx()))
    }
}

@Composable
internal fun AvatarCropPreview(
    image: ImageBitmap,
    crop: AvatarCrop,
    displayName: String,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = appMenuColor(),
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Row(
            Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(
                Modifier.size(46.dp).border(1.dp, colors.primary, CircleShape).padding(2.dp)
                    .clip(CircleShape).semantics { contentDescription = "Предпросмотр аватарки" },
            ) {
                val side = crop.side(image)
                val origin = crop.origin(image, side)
                // The same source square as in the crop area is stretched to fill the small
                // circle, so the preview matches the framed region.
                drawImage(image, srcOffset = origin, srcSize = IntSize(side, side), dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
            }
            Column(Modifier.weight(1f)) {
                // A blank name leaves only the caption line.
                if (displayName.isNotBlank()) Text(displayName, style = MaterialTheme.typography.titleSmall)
                Text("Так выглядит в профиле", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

suspend fun readLocalImage(context: Context, uri: Uri, maxEdge: Int): Bitmap = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28 and up, decoding and scaling happen in one step; for a 4000 by 3000 image with
        // maxEdge 1024 the scale is 0.256 and the target size is 1024 by 768.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
            val sourceEdge = maxOf(info.size.width, info.size.height)
            // Capped at 1.0, so smaller images are never enlarged.
            val scale = minOf(1.0, maxEdge.toDouble() / sourceEdge)
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetSize(
                (info.size.width * scale).roundToInt().coerceAtLeast(1),
                (info.size.height * scale).roundToInt().coerceAtLeast(1),
            )
        }
    } else {
        // The first pass reads only the dimensions, without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        // Throws when the bounds could not be read, for example when the stream is null or the
        // data is not an image.
        require(options.outWidth > 0 && options.outHeight > 0)
        val sampled = BitmapFactory.Options()
        sampled.inSampleSize = 1
        // Doubles the sample size until the longer edge fits; 4000 pixels with maxEdge 1024 gives
        // 4000, 2000, then 1000, so the sample size is 4.
        while (maxOf(options.outWidth, options.outHeight) / sampled.inSampleSize > maxEdge) {
            sampled.inSampleSize *= 2
        }
        // Fails if the stream cannot be opened or decoding returns null.
        val decoded = resolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, sampled)
        } ?: error("Фото недоступно")
        // Honour the EXIF orientation tag of the decoded file.
        val orientation = runCatching {
            // A third stream is opened only for the EXIF tag; any failure there falls back to
            // normal orientation.
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix().apply {
            // Mirrored orientations first flip horizontally, and the rotation below is applied
            // after that flip.
            if (orientation in setOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL, ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE)) {
                setScale(-1f, 1f)
            }
            postRotate(
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
                    ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_270 -> -90f
                    ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90f
                    else -> 0f
                },
            )
        }
        // With no flip or rotation the decoded bitmap is returned as is; otherwise a filtered,
        // transformed copy is made.
        if (matrix.isIdentity) decoded else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }
}

/**
 * The saved avatar source arrives as Base64 "image"; a missing or undecodable image gives null.
 */
private fun loadAvatarBitmap(payload: JSONObject): Bitmap? =
    payload.text("image").takeIf { it.isNotBlank() }
        ?.let { Base64.decode(it, Base64.DEFAULT) }
        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
