/*
 * Renders one chat attachment, described by a JSON object, as a video tile or a document card, and
 * opens a full-screen player or viewer when it is tapped. ChatMediaAttachment owns the state: it
 * checks the persistent cache through cachedChatMedia, then calls downloadChatMedia when automatic
 * loading is on or the user has tapped, and keeps the result in `local`. downloadChatMedia checks
 * the link, extension, HTTP status, content type and size before it writes a temp file, then
 * offers that file to AppMediaCache.put. Video frames come from videoPoster and are shared through
 * an in-memory LRU keyed by the cache reference, which both the preview and the opened player
 * fill.
 */
package ru.syrarix.android

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import android.os.Build
import android.text.format.Formatter
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Poster frames of chat videos in memory, up to 8 MiB, keyed by the attachment's cache reference. */
private class ChatVideoPosters : LruCache<MediaCacheKey, Bitmap>(8 * 1024 * 1024) {
    /**
     * Entries are weighed by bitmap bytes, so the 8 MiB limit counts pixel memory rather than
     * entries; a 480x300 ARGB_8888 frame costs 576,000 bytes.
     */
    override fun sizeOf(key: MediaCacheKey, value: Bitmap): Int = value.byteCount
}

/**
 * A single process-wide instance is shared by every preview and player in this file.
 */
private val chatVideoPosters = ChatVideoPosters()
internal fun clearVideoPosterMemoryCache() = chatVideoPosters.evictAll()

@Composable
internal fun ChatMediaAttachment(media: JSONObject) {
    val context = LocalContext.current
    val url = media.text("url")!!
    val video = media.text("kind") == "video"
    // The extension is read from the `file` query parameter, so `?file=Report.PDF` gives "pdf" and
    // a missing parameter gives an empty string.
    val extension = Uri.parse(url).getQueryParameter("file")
        ?.substringAfterLast('.')
        ?.lowercase(Locale.ROOT)
        .orEmpty()
    val format = ChatDocumentFormat.from(extension)
    val reference = chatMediaReference(url)
    // State is keyed by the cache reference when the link yields one, and by the raw url
    // otherwise.
    val id = reference ?: url
    // The effect and the tap handler read the newest url through this even when `id` has not
    // changed and nothing restarted.
    val sourceUrl by rememberUpdatedState(url)
    var opened by remember(id) { mutableStateOf(false) }
    // Counts retries; each increment relaunches the load effect, and any value above zero allows a
    // download even when automatic loading is off.
    var attempt by remember(id) { mutableIntStateOf(0) }
    var local by remember(id) { mutableStateOf<ChatMediaFile?>(null) }
    var error by remember(id) { mutableStateOf("") }
    var loading by remember(id) { mutableStateOf(false) }
    val automatic = MediaPreferences.canLoad(
        context,
        if (video) CachedMedia.Videos else CachedMedia.Files,
    )
    // When the id changes or the attachment leaves composition, the held file's discardTemporary
    // is called.
    DisposableEffect(id) { onDispose { local?.discardTemporary() } }
    LaunchedEffect(id, attempt, automatic) {
        val existing = local
        // A file already on disk ends the effect, so a later retry does no work.
        if (existing?.file?.isFile == true) return@LaunchedEffect
        // Holds a finished download until it is handed to the state, so it can be discarded otherwise.
        var downloaded: ChatMediaFile? = null
        val permitted = automatic || attempt > 0
        val source = sourceUrl
        // The spinner is shown only when a network download may run; a cache-only lookup stays
        // silent.
        loading = permitted
        try {
            withContext(Dispatchers.IO) {
                // The cache is tried first and the network only when permitted; with neither,
                // `downloaded` stays null and `local` becomes null.
                downloaded = cachedChatMedia(context, source)
                    ?: if (permitted) {
                        downloadChatMedia(
                            context,
                            source,
                            if (video) setOf("mp4") else setOfNotNull(format?.extension),
                        ) { ensureActive() }
                    } else null
            }
            local = downloaded
            // The effect clears `downloaded` once the state owns the file, so the finally block
            // discards only a result that never reached `local`. This happens, for example, when
            // withContext throws on cancellation after its block finished.
            downloaded = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends instead of showing an error.
            throw e
        } catch (e: Exception) {
            // If the url changed during the load, the failure belongs to the old source, so
            // `attempt` is bumped to reload rather than showing a stale message.
            if (source == sourceUrl) error = e.message ?: "Не удалось загрузить вложение"
            else attempt++
        } finally {
            loading = false
            downloaded?.discardTemporary()
        }
    }
    // The tap handler opens the viewer and clears the error. If nothing is loading and there is no
    // non-retained file on disk, it looks in the cache again at once; on a miss it bumps `attempt`
    // to force a download.
    val retrieve = {
        opened = true
        error = ""
        val current = local
        val present = current?.retained == false && current.file?.isFile == true
        if (!loading && !present) {
            local = cachedChatMedia(context, sourceUrl)
            if (local == null) attempt++
        }
    }
    val file = local?.file
    if (video) {
        // The reference is passed only for retained files, so frames taken from temp files are not
        // stored under the cache key.
        val poster = reference?.takeIf { local?.retained == true }
        ChatVideoPreview(file, poster, retrieve)
    } else {
        ChatDocumentCard(
            name = chatDocumentName(media, format),
            format = format,
            size = media.optLong("bytes").takeIf { it in 1L..8_388_608L }
                ?: file?.length()?.takeIf { it > 0 },
            onClick = retrieve,
        )
    }
    if (opened) {
        if (video) {
            // Once the player has a file, a frame is extracted and stored under the url's
            // reference, so the tile shows it after the player closes.
            LaunchedEffect(file) {
                file?.let { saved ->
                    withContext(Dispatchers.IO) {
                        chatMediaReference(sourceUrl)?.let { cacheKey ->
                            videoPoster(saved)?.let { chatVideoPosters.put(cacheKey, it) }
                        }
                    }
                }
            }
            // Playback errors write back into the shared error state, which the player then shows
            // in place of the video.
            ChatVideoPlayer(file, error, { error = it }) { opened = false }
        } else ChatDocumentViewer(file, chatDocumentName(media, format), error) { opened = false }
    }
}

/**
 * A fixed 248 dp card with the format icon, a name of up to two lines and a "format · size"
 * subtitle; a tap calls onClick.
 */
@Composable
private fun ChatDocumentCard(
    name: String,
    format: ChatDocumentFormat?,
    size: Long?,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Surface(onClick, Modifier.width(248.dp), shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ChatDocumentIcon(format)
            Column(Modifier.weight(1f)) {
                Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                // An unknown format reads "Файл", and the size part is dropped when it is null.
                Text(listOfNotNull(
                    format?.name ?: "Файл",
                    size?.let { Formatter.formatShortFileSize(context, it) },
                ).joinToString(" · "), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ChatDocumentIcon(format: ChatDocumentFormat?) {
    // Colour pairs are chosen by format: PDF and DOCX get their own, and every other value, null
    // included, shares the default pair.
    val color = when (format) {
        ChatDocumentFormat.PDF -> Color(0xFF9F2639)
        ChatDocumentFormat.DOCX -> Color(0xFF413B9A)
        else -> Color(0xFF23558D)
    }
    val background = when (format) {
        ChatDocumentFormat.PDF -> Color(0xFFFBE5E9)
        ChatDocumentFormat.DOCX -> Color(0xFFEBE9FC)
        else -> Color(0xFFE3EEFC)
    }
    val label = format?.name ?: "Файл"
    Box(Modifier.size(42.dp).clip(MaterialTheme.shapes.small).background(background),
        contentAlignment = Alignment.TopCenter) {
        Icon(
            painterResource(if (format == ChatDocumentFormat.PDF) R.drawable.kd_chat_pdf else R.drawable.kd_chat_txt),
            "Значок $label",
            Modifier.padding(top = 4.dp).size(24.dp),
            tint = color,
        )
        Surface(Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp),
            color = color, contentColor = Color.White, shape = MaterialTheme.shapes.extraSmall) {
            Text(label, Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ChatVideoPreview(file: File?, reference: MediaCacheKey?, onClick: () -> Unit) {
    // `key` resets produceState when the file or the reference changes, so a new file or a newly
    // cached reference recomputes the frame.
    val poster = key(file, reference) {
        // A memory hit shows a frame at once, with no decoding.
        val initial = reference?.let { chatVideoPosters[it] }
        val state by produceState(initial) {
            // The frame is decoded only on a miss and only when a file exists; the result is
            // stored back when a reference is given.
            if (value == null && file != null) {
                value = withContext(Dispatchers.IO) {
                    videoPoster(file)?.also { frame -> reference?.let { chatVideoPosters.put(it, frame) } }
                }
            }
        }
        state
    }
    Box(
        Modifier.width(248.dp).aspectRatio(1.6f).clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClickLabel = "Воспроизвести видео", onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        poster?.let { Image(it.asImageBitmap(), "Кадр видео", Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop) }
        Surface(shape = MaterialTheme.shapes.extraLarge, color = Color.Black.copy(alpha = 0.65f)) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.PlayArrow, null, tint = Color.White) }
        }
        // The "Видео" label appears only while there is no frame.
        if (poster == null) Text("Видео", Modifier.align(Alignment.BottomStart).padding(10.dp),
            style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Returns a first-frame thumbnail no longer than 480 px on its longer side. It returns null when
 * the dimensions are missing or out of range, and runCatching turns any thrown step into null.
 */
internal fun videoPoster(file: File): Bitmap? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.absolutePath)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull() ?: 0
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull() ?: 0
        // The decode is refused when either dimension is 0, unparsable or above 8192.
        if (width !in 1..8192 || height !in 1..8192) return null
        // A 1920x1080 video gives scale 0.25, so the frame is 480x270; a 320x240 video is capped
        // at scale 1 and keeps its native size.
        val scale = (480f / max(width, height)).coerceAtMost(1f)
        // API 27 and later decode straight to the target size. Older versions decode the full
        // frame, scale it, and recycle the original when scaling made a new bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                (width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1))
        } else retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { frame ->
            val width = (frame.width * scale).toInt().coerceAtLeast(1)
            val height = (frame.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(frame, width, height, true).also { scaled ->
                if (scaled != frame) frame.recycle()
            }
        }
    } finally { retriever.release() }
}.getOrNull()

@Composable
private fun ChatVideoPlayer(file: File?, error: String, setError: (String) -> Unit, onClose: () -> Unit) {
    // A full-screen dialog that draws under the system bars; systemBarsPadding moves the content
    // back inside them.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding(),
            contentAlignment = Alignment.Center) {
            // An error takes priority over the spinner, and the spinner shows while no file
            // exists.
            when {
                error.isNotBlank() -> Text(error, Modifier.padding(20.dp), color = Color.White)
                file == null -> CircularProgressIndicator(color = Color.White)
                else -> AndroidView(factory = { ctx -> VideoView(ctx).apply {
                    setVideoURI(Uri.fromFile(file))
                    setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                    // Returning true marks the error as handled, so VideoView shows no dialog of
                    // its own.
                    setOnErrorListener { _, _, _ -> setError("Не удалось воспроизвести видео"); true }
                    setOnPreparedListener { start() }
                } }, Modifier.fillMaxSize(), onRelease = { it.stopPlayback() })
            }
            IconButton(onClose, Modifier.align(Alignment.TopEnd).padding(8.dp).clip(MaterialTheme.shapes.extraLarge)
                .background(Color.Black.copy(alpha = 0.65f))) {
                Icon(Icons.Rounded.Close, null, tint = Color.White)
            }
        }
    }
}

/**
 * The lookup uses only the persistent cache, and a hit is always marked retained; a null reference
 * is passed to find as it is.
 */
fun cachedChatMedia(context: Context, url: String): ChatMediaFile? {
    val reference = chatMediaReference(url)
    val file = AppMediaCache.find(context, reference) ?: return null
    return ChatMediaFile(file, true)
}

/**
 * Returns null for links that fail trustedChatMedia or lack a `file` parameter; otherwise the key
 * is built from the full url and the lowercased extension.
 */
fun chatMediaReference(url: String): MediaCacheKey? {
    val uri = Uri.parse(url)
    if (!trustedChatMedia(uri)) return null
    val extension = uri.getQueryParameter("file")
        ?.substringAfterLast('.')
        ?.lowercase(Locale.ROOT)
        ?: return null
    return AppMediaCache.reference(url, extension)
}

/**
 * Downloads into the cache or a temp file. checkActive runs before each read and before caching,
 * so a cancelled caller stops mid-stream.
 */
fun downloadChatMedia(
    context: Context,
    url: String,
    extensions: Set<String>,
    checkActive: () -> Unit = {},
): ChatMediaFile {
    val uri = Uri.parse(url)
    require(trustedChatMedia(uri)) { "Недопустимая ссылка" }
    // A missing parameter gives an empty extension, which then fails the allowed-set check below.
    val extension = uri.getQueryParameter("file").orEmpty()
        .substringAfterLast('.')
        .lowercase(Locale.ROOT)
    require(extension in extensions) { "Формат не поддерживается" }
    val reference = AppMediaCache.reference(url, extension)
    // An already cached copy is returned without any network request.
    AppMediaCache.find(context, reference)?.let { return ChatMediaFile(it, true) }
    val directory = File(context.cacheDir, "chat-files")
    directory.mkdirs()
    // Drops temporary downloads older than a day.
    directory.listFiles()
        ?.filter { it.lastModified() < System.currentTimeMillis() - 86_400_000 }
        ?.forEach { it.delete() }
    // createTempFile picks a unique name, so concurrent downloads into the same directory do not
    // collide.
    val target = File.createTempFile("attachment-", ".$extension", directory)
    val connection = URL(serverUrl(uri.toString())).openConnection() as HttpURLConnection
    try {
        // Redirects are not followed, so a 3xx response fails the status check as a non-200
        // status.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        // Asking for identity encoding keeps Content-Length comparable with the bytes actually
        // read.
        connection.setRequestProperty("Accept-Encoding", "identity")
        val status = connection.responseCode
        // Statuses 401, 403, 404 and 410 give an "unavailable, refresh the chat" message; any
        // other non-200 status asks the user to retry.
        require(status == 200) {
            if (status in setOf(401, 403, 404, 410)) {
                "Вложение недоступно. Обновите переписку и повторите."
            } else {
                "Не удалось загрузить вложение. Повторите попытку."
            }
        }
        // The expected MIME type comes from the extension, with documents resolved through
        // ChatDocumentFormat; an unknown extension throws.
        val mime = when (extension) {
            "jpg" -> "image/jpeg"
            "m4a" -> "audio/mp4"
            "mp4" -> "video/mp4"
            "ogg" -> "audio/ogg"
            "png" -> "image/png"
            "jpeg" -> "image/jpeg"
            "webm" -> "audio/webm"
            "webp" -> "image/webp"
            else -> ChatDocumentFormat.from(extension)?.mime ?: error("Формат не поддерживается")
        }
        // Only the media type before any parameters is compared, so "video/mp4; codecs=avc1"
        // matches "video/mp4"; a missing header fails.
        require(connection.contentType?.substringBefore(';')?.trim().equals(mime, ignoreCase = true)) {
            "Сервер вернул вложение другого формата."
        }
        val length = connection.contentLengthLong
        // -1 means the length is unknown and is allowed; in that case the cap inside the loop
        // enforces the limit.
        require(length == -1L || length in 1L..8_388_608L) { "Недопустимый размер вложения." }
        connection.inputStream.use { input ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(16_384)
                var total = 0
                while (true) {
                    checkActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The check runs before the write, so a chunk that would pass 8 MiB is never
                    // written.
                    require(total <= 8_388_608) { "Слишком большой файл" }
                    output.write(buffer, 0, read)
                }
                require(total > 0) { "Пустой файл" }
                // When the server declared a length, a shorter body counts as a truncated
                // download.
                require(length == -1L || total.toLong() == length) { "Вложение загружено не полностью." }
            }
        }
        checkActive()
        // A non-null result means the cache kept its own copy, so the temp file is deleted; null
        // keeps the temp file, returned as non-retained.
        val cached = AppMediaCache.put(context, reference, target, connection.getHeaderField("Cache-Control"))
        return if (cached != null) {
            target.delete()
            ChatMediaFile(cached, true)
        } else {
            ChatMediaFile(target, false)
        }
    } catch (e: Exception) {
        // Any failure removes the partial temp file, including a cancellation thrown by
        // checkActive.
        target.delete()
        throw e
    } finally {
        // The connection is disconnected on every path, whether the call returned or threw.
        connection.disconnect()
    }
}

/**
 * The display name comes from "name", or from "filename" when "name" is blank.
 */
private fun chatDocumentName(media: JSONObject, format: ChatDocumentFormat?): String {
    val raw = media.text("name").ifBlank { media.text("filename") }
    // Backslashes count as separators, so "C:\docs\Report.final.pdf" becomes "Report.final.pdf"
    // before the last extension is removed.
    val base = raw.replace('\\', '/').substringAfterLast('/')
        .filterNot { it.isISOControl() || Character.getType(it).toByte() == Character.FORMAT }
        .trim()
    // The last extension is dropped and the name is capped at 100 characters, falling back to
    // "Документ" when blank; a known format then appends its own extension.
    val clean = base.substringBeforeLast('.', base).take(100).ifBlank { "Документ" }
    return if (format == null) clean else "$clean.${format.extension}"
}
