/*
 * Loads, caches and shows images for Compose screens, working through a memory cache, a disk cache
 * and the network in that order. ListingImage normalizes the URL, shows a fresh in-memory bitmap
 * at once, then uses produceState to call readBitmap, with an optional fallback URL. readBitmap
 * routes chat media and public URLs to separate paths under a striped mutex on Dispatchers.IO.
 * Public downloads can be revalidated with a stored ETag, are streamed to a size-capped temporary
 * file, decoded with downsampling, and written to AppMediaCache and the in-memory LruCache.
 * Stickers use the same locks and download helper but decode through the caller.
 */
package ru.syrarix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

const val LISTING_PREVIEW_ASPECT_RATIO = 4f / 3f

/**
 * Longest side for full-size decodes. decodePhoto doubles inSampleSize until the longest side
 * fits, so a 4000 px photo gets sample 4 and decodes at 1000 px.
 */
private const val FULL_IMAGE_SIDE = 1_600
/**
 * Sent as the pv query parameter on listing photo URLs that lack one. Changing it changes the
 * requested URL string of every such photo.
 */
private const val LISTING_PHOTO_REVISION = "2"

/**
 * Sized by bitmap bytes rather than entry count, so the 24 MiB budget holds about 20 ARGB_8888
 * bitmaps of 640x480 (1,228,800 bytes each) before least-recently-used entries are evicted.
 */
private val thumbnails = object :
    LruCache<DecodedImageKey, DecodedImage>(24 * 1024 * 1024) {
    override fun sizeOf(
        key: DecodedImageKey,
        value: DecodedImage
    ): Int = value.bitmap.byteCount
}

// Striped locks: loads of the same image are serialized, different images run in parallel.
private val imageLocks = List(64) { Mutex() }
/**
 * Extensions accepted when downloading chat media for photos. Stickers pass only webp.
 */
private val chatImageExtensions = setOf("jpg", "jpeg", "png", "webp")

/**
 * Returns the input unchanged unless approvedPhotoUrl accepts it, it is a preview or listings
 * upload, and it has no pv yet. The appended form is built from the approved URL, so a
 * public-image.php URL with path=/uploads/listings/a.jpg gains &pv=2.
 */
private fun versionedListingPhoto(url: String): String {
    val approved = approvedPhotoUrl(url) ?: return url
    val parsed = Uri.parse(approved) ?: return url
    val listingPhoto = parsed.path == "/image-preview.php" ||
            (parsed.path == "/public-image.php" &&
                    parsed.getQueryParameter("path").orEmpty().startsWith("/uploads/listings/"))
    return if (!listingPhoto || parsed.getQueryParameter("pv") != null) {
        url
    } else {
        parsed.buildUpon()
            .appendQueryParameter("pv", LISTING_PHOTO_REVISION)
            .build()
            .toString()
    }
}

@Composable
fun ListingImage(
    url: String?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholderText: String? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    allowNetwork: Boolean = false,
    gallery: GallerySource? = GallerySource.None,
    thumbnail: Boolean = false,
    contentDescription: String? = null,
    fallbackUrl: String? = null,
    alignment: Alignment = Alignment.Center
) {
    val context = LocalContext.current
    // A null url becomes an empty string, which the load treats as blank and finishes at once.
    val requestedUrl = remember(url) { versionedListingPhoto(url.orEmpty()) }
    val requestedFallbackUrl = remember(fallbackUrl) { fallbackUrl?.let(::versionedListingPhoto) }
    val mediaKey = remember(requestedUrl) {
        val parsed = Uri.parse(requestedUrl)
        // For chat media the cache extension comes from the file query parameter, so file=a.PNG
        // gives "png". A value with no dot is used whole.
        val extension = if (trustedChatMedia(parsed)) {
            parsed.getQueryParameter("file").orEmpty()
                .substringAfterLast('.')
                .lowercase(Locale.ROOT)
        } else {
            "img"
        }
        // May be null, and then memoryKey is null too, so memory caching is skipped.
        AppMediaCache.reference(requestedUrl, extension)
    }
    val targetSide = if (thumbnail) 640 else FULL_IMAGE_SIDE
    val memoryKey = mediaKey?.let { DecodedImageKey(it, targetSide) }
    // The allowNetwork argument overrides the user's photo preference.
    val canLoad = allowNetwork || MediaPreferences.canLoad(context, CachedMedia.Photos)
    // Keying on the cache key, canLoad and gallery discards the previous state whenever any of
    // them changes, so produceState restarts with a new initial bitmap.
    val image = key(memoryKey ?: requestedUrl, canLoad, gallery) {
        // Reads the memory cache synchronously so a cached image shows on the first frame without
        // a loading state.
        val initialBitmap = remember { freshBitmap(memoryKey) }
        val loaded by produceState(
            ImageLoad(initialBitmap, requestedUrl.isBlank() || initialBitmap != null),
            requestedUrl,
            requestedFallbackUrl
        ) {
            // A memory hit ends the work only when no gallery export is requested. With a gallery
            // source, readBitmap still runs so it can export the file.
            if (
                requestedUrl.isBlank() ||
                value.bitmap != null && gallery == GallerySource.None
            ) return@produceState
            // The fallback is tried only when the primary read returns null, and its cache
            // reference always uses the "img" extension.
            val loaded = readBitmap(context, requestedUrl, mediaKey, memoryKey, canLoad, gallery)
                ?: requestedFallbackUrl?.let { fallback ->
                    val fallbackKey = AppMediaCache.reference(fallback, "img")
                    val fallbackMemory = fallbackKey?.let { DecodedImageKey(it, targetSide) }
                    readBitmap(
                        context,
                        fallback,
                        fallbackKey,
                        fallbackMemory,
                        canLoad,
                        gallery
                    )
                }
            // A failed reload does not replace a bitmap that is already shown. It only marks the
            // load finished when nothing is displayed.
            if (loaded != null || value.bitmap == null) {
                value = ImageLoad(loaded, true)
            }
        }
        loaded
    }
    Box(
        modifier = modifier.background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = image.bitmap
        // Branch order matters: a finished load with placeholderText shows the text even when
        // loading is disabled, and the disabled notice appears while nothing is loaded. Nothing is
        // drawn while a permitted load is in progress.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                alignment = alignment,
                contentScale = contentScale
            )
        } else if (image.finished && placeholderText != null) {
            Text(text = placeholderText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (!canLoad) {
            Text(
                "Автозагрузка выключена",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        } else if (image.finished) {
            Icon(
                Icons.Outlined.Info,
                "Фото недоступно",
                Modifier.size(26.dp),
                MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

fun clearImageMemoryCache() {
    thumbnails.evictAll()
}

/**
 * Removes every size variant stored for the reference. Iterating a snapshot avoids changing the
 * cache while walking its keys.
 */
fun forgetImageMemory(reference: MediaCacheKey) {
    thumbnails.snapshot().keys
        .filter { it.reference == reference }
        .forEach(thumbnails::remove)
}

/**
 * Returns a hit only while freshUntil is in the future and AppMediaCache still reports the
 * reference as current. Stale entries are left in the cache.
 */
private fun freshBitmap(key: DecodedImageKey?): Bitmap? {
    val key = key ?: return null
    val cached = thumbnails[key] ?: return null
    return cached.bitmap.takeIf {
        cached.freshUntil > System.currentTimeMillis() &&
            AppMediaCache.isCurrent(key.reference)
    }
}

private suspend fun readBitmap(
    context: Context,
    url: String,
    reference: MediaCacheKey?,
    memory: DecodedImageKey?,
    allowNetwork: Boolean,
    gallery: GallerySource?
): Bitmap? = withContext(Dispatchers.IO) {
    // Small inline base64 JPEGs (under 160,000 characters) are decoded directly, with no lock,
    // cache or permission check. Bad data yields null.
    if (url.startsWith("data:image/jpeg;base64,") && url.length < 160_000) return@withContext runCatching {
        val bytes = Base64.decode(url.substringAfter(','), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size
        )
    }.getOrNull()
    try {
        val parsed = Uri.parse(url)
        val trusted = trustedChatMedia(parsed)
        // Any URL that trustedChatMedia rejects must pass approvedPhotoUrl and must not be a chat
        // attachment endpoint.
        if (!trusted && (approvedPhotoUrl(url) == null || parsed.path == "/chat-attachment.php")) return@withContext null
        // Masking with Int.MAX_VALUE makes the hash non-negative before taking it modulo 64. A
        // hash of -5 becomes 2147483643, which selects lock 59.
        val lock = imageLocks[(reference?.hashCode() ?: url.hashCode()).and(Int.MAX_VALUE) % imageLocks.size]
        lock.withLock {
            readBitmapLocked(context, url, parsed, trusted, reference, memory, allowNetwork, gallery)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        null
    }
}

private fun CoroutineScope.readBitmapLocked(
    context: Context,
    url: String,
    parsed: Uri,
    trusted: Boolean,
    reference: MediaCacheKey?,
    memory: DecodedImageKey?,
    allowNetwork: Boolean,
    gallery: GallerySource?
): Bitmap? {
    // A memory hit is skipped when exporting to a gallery, because export needs a file.
    if (gallery == GallerySource.None) freshBitmap(memory)?.let { return it }
    if (trusted) {
        if (reference != null && !AppMediaCache.isCurrent(reference)) return null
        AppMediaCache.image(context, reference)?.takeIf { it.fresh }?.let {
            return showCachedImage(context, url, memory, it, gallery)
        }
        if (!allowNetwork) return null
        // ensureActive is passed in so cancellation can interrupt the download. After the download
        // the reference is checked again, and a cache entry that now exists is preferred over the
        // downloaded file.
        val file = downloadChatMedia(context, url, chatImageExtensions) { ensureActive() }
        return try {
            ensureActive()
            if (reference != null && !AppMediaCache.isCurrent(reference)) return null
            AppMediaCache.image(context, reference)?.let {
                return showCachedImage(context, url, memory, it, gallery)
            }
            // The downloaded file is exported only when it decodes. This path does not store the
            // bitmap in the memory cache.
            decodePhoto(file.file, memory?.maxSide ?: FULL_IMAGE_SIDE)?.also {
                GalleryExport.save(context, url, file.file, gallery)
            }
        } finally {
            file.discardTemporary()
        }
    }
    return readPublicBitmap(context, url, parsed, reference, memory, allowNetwork, gallery) {
        ensureActive()
    }
}

private fun readPublicBitmap(
    context: Context,
    url: String,
    parsed: Uri,
    reference: MediaCacheKey?,
    memory: DecodedImageKey?,
    allowNetwork: Boolean,
    gallery: GallerySource?,
    checkActive: () -> Unit
): Bitmap? {
    // A fresh disk entry that fails to decode falls through to the network rather than returning
    // null.
    val currentEntry = AppMediaCache.image(context, reference)
    currentEntry?.takeIf { it.fresh }?.let { cached ->
        showCachedImage(context, url, memory, cached, gallery)?.let { return it }
    }
    if (!allowNetwork) return null
    val freshnessAware = parsed.path in setOf(
        "/image-preview.php",
        "/media.php",
        "/public-image.php"
    ) || parsed.path.orEmpty().let {
        it.startsWith("/uploads/avatars/") ||
            it.startsWith("/uploads/business/") ||
            it.startsWith("/uploads/listings/")
    }
    // Revalidation uses the stored ETag even when the entry is stale, but only for paths that
    // carry freshness headers.
    val etag = if (freshnessAware) currentEntry?.etag else null
    // With an ETag, the first attempt is conditional. If its 304 cannot be used, the entry is
    // forgotten and the second attempt fetches unconditionally. A 304 on the second attempt falls
    // through to the non-200 return.
    repeat(if (etag == null) 1 else 2) { attempt ->
        checkActive()
        val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = 6_000
                readTimeout = 9_000
                useCaches = false
                // Redirects are not followed, so any 3xx response ends with null.
                instanceFollowRedirects = false
                if (freshnessAware) {
                    setRequestProperty("X-SyraRix-Media-Revalidate", "2")
                    setRequestProperty("X-SyraRix-Image-Freshness", "1")
                }
                if (etag != null && attempt == 0) setRequestProperty("If-None-Match", etag)
            }
            val code = connection.responseCode
            val control = connection.getHeaderField("Cache-Control")
            val etagHeader = if (freshnessAware) connection.getHeaderField("ETag") else null
            val publicFreshness = publicImageFreshness(
                control,
                connection.getHeaderField("X-SyraRix-Image-Public"),
                etagHeader
            )
            // A 304 is accepted only when the response ETag equals the stored one and the response
            // either requires revalidation without forbidding storage or grants public freshness.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && etag != null && attempt == 0) {
                checkActive()
                val directives = imageCacheDirectives(control)
                val revalidates = "no-cache" in directives &&
                    "no-store" !in directives
                if ((revalidates || publicFreshness > 0L) && etagHeader == etag) {
                    AppMediaCache.renewImage(context, reference, etag, publicFreshness)?.let {
                        showCachedImage(context, url, memory, it, gallery)?.let { bitmap ->
                            return bitmap
                        }
                    }
                }
                AppMediaCache.forgetImage(context, reference)
                return@repeat
            }
            // These statuses mean the image is gone or forbidden, so the disk entry is dropped
            // before returning null.
            if (code == 403 || code == 404 || code == 410) {
                AppMediaCache.forgetImage(context, reference)
            }
            // Only a 200 response with an image/ content type is downloaded.
            if (code != 200 || connection.contentType?.startsWith("image/") != true) return null
            return downloadPublicBitmap(
                context,
                connection,
                url,
                reference,
                memory,
                control,
                etagHeader,
                publicFreshness,
                gallery,
                checkActive
            )
        } finally {
            connection.disconnect()
        }
    }
    return null
}

/**
 * Decodes before caching, so an undecodable response is never stored. If AppMediaCache.put returns
 * null, the entry is forgotten and the bitmap is returned without being cached in memory. The
 * memory entry takes its ETag and expiry from the re-read cache entry.
 */
private fun downloadPublicBitmap(
    context: Context,
    connection: HttpURLConnection,
    url: String,
    reference: MediaCacheKey?,
    memory: DecodedImageKey?,
    control: String?,
    etag: String?,
    publicFreshness: Long,
    gallery: GallerySource?,
    checkActive: () -> Unit
): Bitmap? = connection.withDownloadedPublicImage(context, checkActive) { file ->
    val decoded = decodePhoto(file, memory?.maxSide ?: FULL_IMAGE_SIDE)
        ?: return@withDownloadedPublicImage null
    GalleryExport.save(context, url, file, gallery)
    AppMediaCache.put(context, reference, file, control, etag, publicFreshness)
        ?: return@withDownloadedPublicImage decoded.also {
            AppMediaCache.forgetImage(context, reference)
        }
    if (memory != null) {
        AppMediaCache.image(context, reference)?.let {
            thumbnails.put(memory, DecodedImage(decoded, it.etag, it.freshUntil))
        }
    }
    decoded
}

/**
 * Streams the body in 16 KiB chunks, checking for cancellation before each read. check throws once
 * the total passes 8 MiB (8,388,608 bytes). The temporary file is deleted after useFile returns,
 * so anything that keeps its content must copy it inside useFile.
 */
private inline fun <T> HttpURLConnection.withDownloadedPublicImage(
    context: Context,
    checkActive: () -> Unit,
    useFile: (File) -> T?
): T? {
    val temporary = File.createTempFile("kd-image-", ".tmp", context.cacheDir)
    try {
        inputStream.use { input ->
            temporary.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                var downloaded = 0L
                while (true) {
                    checkActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    downloaded += read
                    check(downloaded <= 8L * 1024 * 1024) { "Image exceeds size limit" }
                    output.write(buffer, 0, read)
                }
            }
        }
        checkActive()
        return useFile(temporary)
    } finally {
        temporary.delete()
    }
}

/**
 * Outside trustedChatMedia, only the sticker art endpoint is allowed. Stickers share the image
 * lock stripes, so a sticker and an image with the same key hash are serialized.
 */
suspend fun <T> readRemoteSticker(
    context: Context,
    url: String,
    allowNetwork: Boolean,
    decode: (File) -> T?
): T? = withContext(Dispatchers.IO) {
    val parsed = Uri.parse(url)
    val trusted = trustedChatMedia(parsed)
    if (!trusted && (approvedPhotoUrl(url) == null || parsed.path != "/mobile-sticker-art.php")) {
        return@withContext null
    }
    val key = if (trusted) chatMediaReference(url) else AppMediaCache.reference(url, "img")
    val lock = imageLocks[(key?.hashCode() ?: url.hashCode()).and(Int.MAX_VALUE) % imageLocks.size]
    try {
        lock.withLock {
            readRemoteStickerLocked(context, url, allowNetwork, trusted, key, decode)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        null
    }
}

private fun <T> CoroutineScope.readRemoteStickerLocked(
    context: Context,
    url: String,
    allowNetwork: Boolean,
    trusted: Boolean,
    key: MediaCacheKey?,
    decode: (File) -> T?
): T? {
    if (key != null && !AppMediaCache.isCurrent(key)) return null
    // A cached file the caller cannot decode falls through to a fresh download.
    AppMediaCache.image(context, key)?.takeIf { it.fresh }?.file
        ?.let { file -> decode(file)?.let { return it } }
    if (!allowNetwork) return null
    if (trusted) {
        val file = downloadChatMedia(context, url, setOf("webp")) {
            ensureActive()
        }
        return try {
            if (key != null && !AppMediaCache.isCurrent(key)) null else decode(file.file)
        } finally {
            file.discardTemporary()
        }
    }
    val connection = (URL(serverUrl(url)).openConnection() as HttpURLConnection).apply {
        connectTimeout = 6_000
        readTimeout = 9_000
        useCaches = false
        instanceFollowRedirects = false
    }
    try {
        // Outside chat media, only 200 responses whose MIME type is image/webp are accepted, after
        // parameters are stripped. For example, "image/webp; q=1" becomes image/webp.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
        val mime = connection.contentType?.substringBefore(';')?.trim() ?: return null
        if (!mime.equals("image/webp", ignoreCase = true)) return null
        return connection.withDownloadedPublicImage(context, {
            ensureActive()
        }) { file ->
            decode(file)?.also {
                // Stored only after a successful decode, and without an ETag or public freshness
                // value.
                AppMediaCache.put(context, key, file, connection.getHeaderField("Cache-Control"))
            }
        }
    } finally {
        connection.disconnect()
    }
}

/**
 * Reuses the memory bitmap only when its ETag matches the disk entry. When both ETags are null, it
 * also requires the memory entry to be unexpired, otherwise the file is decoded again.
 */
private fun showCachedImage(
    context: Context,
    url: String,
    memory: DecodedImageKey?,
    cached: CachedImage,
    gallery: GallerySource?
): Bitmap? {
    val shared = memory?.let(thumbnails::get)?.takeIf {
        it.etag == cached.etag &&
                (cached.etag != null || it.freshUntil > System.currentTimeMillis())
    }
    val decoded = shared?.bitmap ?: decodePhoto(cached.file, memory?.maxSide ?: FULL_IMAGE_SIDE)
        ?: return null
    memory?.let {
        // If the reference stopped being current, nothing is cached in memory and null is
        // returned.
        if (!AppMediaCache.isCurrent(it.reference)) return null
        thumbnails.put(
            it,
            DecodedImage(decoded, cached.etag, cached.freshUntil)
        )
    }
    GalleryExport.save(context, url, cached.file, gallery)
    return decoded
}

/**
 * The first pass reads only the dimensions. A missing or undecodable file gives non-positive sizes
 * and returns null.
 */
private fun decodePhoto(file: File, maxSide: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val options = BitmapFactory.Options().apply {
        inSampleSize = 1
        // Sample sizes are powers of two. With a 3000 px side and a 640 px target, 2 gives 1500
        // and 4 gives 750, so 8 is chosen and the image decodes at 375 px.
        while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > maxSide) {
            inSampleSize *= 2
        }
    }
    return BitmapFactory.decodeFile(file.absolutePath, options)
}
