/*
 * Decides whether image responses may be cached and whether a chat attachment URL belongs to the
 * app's own host, then stores downloaded media as files under the app cache directory, either in a
 * shared "public" folder or in a folder named after a SHA-256 hash of the session token. Callers
 * first get a key from reference, then pass it to put, image, find, renewImage or forgetImage.
 * Each key carries the generation it was made in, so after activate or clear bump the generation,
 * outstanding keys refuse work. Every data file has a sibling ".meta" record holding its times and
 * ETag, and prune enforces the age and size limits read from shared preferences.
 */
package ru.syrarix.android

import android.net.Uri
import java.util.Locale
import android.content.Context
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest

/** Splits a Cache-Control header into lower-case, trimmed directives. */
fun imageCacheDirectives(cacheControl: String?): List<String> =
    (cacheControl ?: "").lowercase(Locale.ROOT).split(',').map { it.trim() }

/** An image ETag must be a quoted 64-digit lower-case hex digest. */
fun validImageEtag(etag: String?): Boolean =
    etag != null && Regex("\"[0-9a-f]{64}\"").matches(etag)

/**
 * Returns how many seconds a public image may be reused, or 0 when it must not be cached.
 * Requires the public marker, a valid ETag, a "private" directive, no "no-cache"/"no-store",
 * and exactly one "max-age" between 1 and 120.
 */
fun publicImageFreshness(cacheControl: String?, publicHeader: String?, etag: String?): Long {
    // A header other than exactly "1", or a malformed ETag, ends the check before any directive is
    // parsed.
    if (publicHeader != "1" || !validImageEtag(etag)) return 0L
    val directives = imageCacheDirectives(cacheControl)
    if ("private" !in directives) return 0L
    // Matching only the part before '=' also catches forms such as "no-store=x".
    if (directives.any { it.substringBefore('=') in setOf("no-cache", "no-store") }) return 0L
    // Example: "private, max-age=60" yields 60. "private, max-age=60, max-age=30" has two matches,
    // so singleOrNull gives null and the result is 0. "max-age=600" falls outside 1..120 and also
    // gives 0.
    return directives.singleOrNull { it.startsWith("max-age=") }
        ?.substringAfter('=')
        ?.toLongOrNull()
        ?.takeIf { it in 1L..120L }
        ?: 0L
}

/** Only chat attachments served by the app's own host are trusted. */
fun trustedChatMedia(uri: Uri): Boolean {
    // Uri.getPort is -1 when no port is written, so a URL that spells out the default port does
    // not match, and any user info fails the check.
    val base = Uri.parse("https://app.example")
    return uri.scheme == base.scheme && uri.host == base.host && uri.port == base.port &&
        uri.path == "/chat-attachment.php" && uri.userInfo == null
}

object AppMediaCache {
    /**
     * One day in milliseconds, used by the days limit in deadline.
     */
    private const val DAY = 86_400_000L
    /**
     * Hex SHA-256 of the current token, or null with no active session; it names the per-session
     * folder.
     */
    private var session: String? = null
    /**
     * Keys made under an older value fail current, so bumping this disowns all of them at once.
     */
    private var generation = 0L
    private val defaults = MediaCacheLimits()
    /**
     * Allowed megabyte settings; 0 turns the disk cache off for both reads and writes.
     */
    val sizes = listOf(-1, 64, 128, 256, 512, 1024, 0)
    /**
     * Allowed day settings; -1 leaves entries bounded only by their own expiry.
     */
    val periods = listOf(-1, 180, 30, 7, 1)
    /**
     * Starting 15 minutes below zero makes the first put always prune, since elapsedRealtime is
     * never negative.
     */
    private var lastPrune = -15L * 60_000L
    /**
     * Message ids whose session entries must no longer be served; emptied when the session
     * changes.
     */
    private val revokedMessages = mutableSetOf<Long>()

    /**
     * The same token again is a no-op. A different token, or null, clears revocations and memory
     * caches and bumps the generation, so keys from the old session are rejected.
     */
    @Synchronized fun activate(token: String?) {
        val next = token?.digest()
        if (next == session) return
        session = next
        revokedMessages.clear()
        clearImageMemoryCache(); clearVoiceMemoryCache(); clearVideoPosterMemoryCache()
        generation += 1
    }

    /**
     * Empties and deletes every "session-" folder except the one for the current session.
     */
    @Synchronized fun discardOtherSessions(context: Context) {
        root(context).listFiles()?.filter { it.isDirectory && it.name.startsWith("session-") && it.name != "session-$session" }
            ?.forEach(::removeFolderContents)
    }

    /**
     * An extension other than one to five lower-case letters or digits gives null, which keeps
     * path separators out of the file name.
     */
    @Synchronized fun reference(url: String, extension: String): MediaCacheKey? {
        if (!Regex("[a-z0-9]{1,5}").matches(extension)) return null
        val uri = Uri.parse(url)
        if (uri.path != "/chat-attachment.php") {
            // Non-chat URLs are cached only as approved photos with extension "img", keyed by the
            // hash of the whole URL.
            return (if (approvedPhotoUrl(url) != null && extension == "img") {
                MediaCacheKey("public", url.digest(), extension, generation)
            } else null)
        }
        val session = session ?: return null
        if (!trustedChatMedia(uri)) return null
        val message = uri.getQueryParameter("message")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        val file = uri.getQueryParameter("file") ?: return null
        return MediaCacheKey("session-$session", "$message-${file.digest()}", extension, generation)
    }

    /**
     * Entries that carry an ETag need revalidation through image and renewImage, so only ETag-free
     * entries are returned here.
     */
    @Synchronized fun find(context: Context, key: MediaCacheKey?) = image(context, key)?.takeIf { it.etag == null }?.file

    @Synchronized fun image(context: Context, key: MediaCacheKey?): CachedImage? {
        if (key == null || !current(key) || limits(context).megabytes == 0) return null
        val file = data(context, key)
        val record = file.metadata().readMetadata(); val policy = limits(context); val now = System.currentTimeMillis()
        // An entry is served only while min(expires, created + days) lies ahead. Touching its
        // modification time marks it recently used for eviction in prune. A missing file,
        // unreadable record or passed deadline deletes both files.
        return if (file.isFile && record != null && record.deadline(policy) > now) {
            file.setLastModified(now)
            CachedImage(file, record.etag, minOf(record.freshUntil, record.deadline(policy)))
        } else { remove(file); null }
    }

    @Synchronized fun isCurrent(key: MediaCacheKey) = current(key)

    @Synchronized fun forgetImage(context: Context, key: MediaCacheKey?) {
        if (key == null || !current(key)) return
        forgetImageMemory(key); remove(data(context, key))
    }

    /**
     * Freshness is extended only when the stored ETag equals the one just confirmed; a different
     * ETag or a failed write returns null.
     */
    @Synchronized fun renewImage(context: Context, key: MediaCacheKey?, etag: String, publicFreshness: Long): CachedImage? {
        if (key == null || !current(key)) return null
        val current = image(context, key)?.takeIf { it.etag == etag } ?: return null
        val metadata = current.file.metadata(); val record = metadata.readMetadata() ?: return null
        // Example: publicFreshness 60 sets freshUntil to now + 60,000 ms, and the returned value
        // is still capped by the deadline.
        val renewed = record.copy(freshUntil = System.currentTimeMillis() + publicFreshness * 1000)
        return runCatching {
            metadata.writeMetadata(renewed)
            current.copy(freshUntil = minOf(renewed.freshUntil, renewed.deadline(limits(context))))
        }.getOrNull()
    }

    @Synchronized fun put(context: Context, key: MediaCacheKey?, source: File, cacheControl: String?, etag: String? = null, publicFreshness: Long = 0L): File? {
        if (key == null || !current(key) || !source.isFile) return null
        val directives = imageCacheDirectives(cacheControl)
        if (directives.any { it.substringBefore('=') == "no-store" }) return null
        // Takes the first max-age with surrounding quotes stripped; a non-numeric value counts as
        // absent.
        val age = directives.firstNotNullOfOrNull { it.takeIf { directive -> directive.startsWith("max-age=") }?.substringAfter('=')?.trim('"')?.toLongOrNull() }
        // Private public images are kept only when they can be revalidated by their etag
        val conditional = key.folder == "public" && key.extension == "img" && "private" in directives && ("no-cache" in directives || publicFreshness > 0L) && validImageEtag(etag)
        if (!conditional && directives.any { it.substringBefore('=') == "no-cache" }) return null
        // Unless conditional, session entries need "private" and an explicit max-age, and public
        // entries must not be marked "private".
        if (!conditional && (key.folder != "public" != ("private" in directives) || key.folder != "public" && age == null)) return null
        val policy = limits(context)
        if (policy.megabytes == 0) return null
        // Without max-age a public entry lives an hour. Public lifetimes cap at ten years and
        // session ones at 15 minutes, so max-age=3600 on a session entry becomes 900 seconds. A
        // negative value becomes 0 and is refused below.
        val lifetime = (age ?: 3600L).coerceIn(0, if (key.folder == "public") 10L * 365 * 24 * 60 * 60 else 15L * 60)
        // Empty sources and files above the configured maximum are refused; a null maximum sets no
        // cap.
        val incoming = source.length(); if ((!conditional && lifetime == 0L) || incoming <= 0 || incoming > (policy.maximumBytes ?: Long.MAX_VALUE)) return null
        val destination = data(context, key); val now = System.currentTimeMillis()
        var temporary: File? = null
        return try {
            destination.parentFile?.mkdirs()
            // Keep at least 8 MiB of free space on the device
            if (incoming + (8L shl 20) >= root(context).usableSpace) return null
            // The copy is written under a temporary name in the same folder and then renamed, so a
            // partly written file never appears under the final name. finally removes the
            // temporary file if the rename did not happen.
            temporary = File.createTempFile("write-", ".tmp", destination.parentFile)
            source.copyTo(temporary, overwrite = true)
            if (!temporary.renameTo(destination)) return null
            // Revalidatable entries never expire on their own, only through the days limit. Their
            // freshUntil is now plus publicFreshness seconds, which for no-cache responses is now
            // itself, forcing a check on every use.
            val writtenDeadline = if (conditional) Long.MAX_VALUE else now + lifetime * 1000
            destination.metadata().writeMetadata(CacheRecord(now, writtenDeadline, etag.takeIf { conditional }, if (conditional) now + publicFreshness * 1000 else writtenDeadline))
            destination.setLastModified(now)
            // With a size cap every write prunes; otherwise pruning runs at most once per 15
            // minutes of uptime.
            if (policy.maximumBytes != null || SystemClock.elapsedRealtime() - lastPrune >= 15L * 60_000L) prune(context, policy)
            destination.takeIf { it.isFile }
        } catch (_: Exception) {
            // Any failure drops the destination and its record, so no half-written entry remains.
            remove(destination); null
        } finally { temporary?.delete() }
    }

    /**
     * Revoking first makes keys for the message fail current even before deletion; the "$id-"
     * prefix also matches the ".meta" files.
     */
    @Synchronized fun invalidateMessage(context: Context, id: Long) {
        revokedMessages += id
        File(root(context), "session-$session").listFiles()?.filter { it.name.startsWith("$id-") }?.forEach { it.delete() }
    }

    /**
     * Stored values not found in sizes or periods fall back to the defaults.
     */
    @Synchronized fun limits(context: Context) = context.preferences().run {
        MediaCacheLimits(getInt("limit", defaults.megabytes).takeIf { sizes.contains(it) } ?: defaults.megabytes, getInt("days", defaults.days).takeIf { periods.contains(it) } ?: defaults.days)
    }

    /**
     * require throws IllegalArgumentException for values outside the allowed lists; pruning then
     * applies the new limits at once.
     */
    @Synchronized fun update(context: Context, config: MediaCacheLimits) {
        require(config.megabytes in sizes && config.days in periods)
        context.preferences().edit().putInt("limit", config.megabytes).putInt("days", config.days).apply()
        clearImageMemoryCache(); clearVoiceMemoryCache(); clearVideoPosterMemoryCache()
        prune(context, config)
    }

    /**
     * Bumping the generation first disowns every outstanding key. With no category every folder is
     * emptied; otherwise only files whose extension maps to that category are removed.
     */
    @Synchronized fun clear(context: Context, category: CachedMedia? = null) {
        generation += 1
        if (category == null) root(context).listFiles()?.filter(File::isDirectory)?.forEach(::removeFolderContents)
        else cacheFiles(context).filter { CachedMedia.category(it.extension) == category }.forEach(::remove)
        if (category == null || category == CachedMedia.Photos) clearImageMemoryCache()
        if (category == null || category == CachedMedia.Voice) clearVoiceMemoryCache()
        if (category == null || category == CachedMedia.Videos) clearVideoPosterMemoryCache()
    }

    /**
     * Pruning first keeps expired and over-limit files out of the totals; ".meta" and ".tmp" files
     * are never counted.
     */
    @Synchronized fun usage(context: Context): Map<CachedMedia, Long> {
        prune(context, limits(context))
        return cacheFiles(context).groupBy { CachedMedia.category(it.extension) }.mapValues { (_, files) -> files.sumOf { it.length() } }
    }

    fun bytes(context: Context) = usage(context).values.sum()
    /**
     * Example: key "42-…" in the current session folder stays current only while 42 is not
     * revoked; keys for any other folder are never current.
     */
    private fun current(key: MediaCacheKey) = key.generation == generation && when (key.folder) {
        "public" -> true
        "session-$session" -> key.name.substringBefore('-').toLongOrNull() !in revokedMessages
        else -> false
    }

    /**
     * Drops entries past their deadline, where an unreadable record counts as deadline 0. It then
     * removes the least recently touched files until the total data size fits under the maximum.
     */
    private fun prune(context: Context, limits: MediaCacheLimits) {
        lastPrune = SystemClock.elapsedRealtime(); val now = System.currentTimeMillis()
        val retained = cacheFiles(context).filter { file ->
            val record = file.metadata().readMetadata()
            val deadline = record?.deadline(limits) ?: 0L
            if (deadline <= now) { remove(file); false } else true
        }
        limits.maximumBytes?.let { maximum ->
            var total = retained.sumOf { it.length() }
            for (file in retained.sortedBy { it.lastModified() }) {
                if (total <= maximum) break
                val size = file.length(); if (remove(file)) total -= size
            }
        }
    }
    private data class CacheRecord(val created: Long, val expires: Long, val etag: String?, val freshUntil: Long)
    private fun File.readMetadata(): CacheRecord? = runCatching {
        /**
         * The record is "created,expires,etag,freshUntil" in milliseconds, with an empty field for
         * no ETag. limit 4 keeps any extra commas in the last field, and any parse failure yields
         * null.
         */
        val fields = readText().split(',', limit = 4)
        val expires = fields[1].toLong()
        val cachedEtag = fields.getOrNull(2)?.takeIf { it.isNotEmpty() }
        /**
         * Without a fourth field, an ETag-free entry is fresh until expiry and an ETag entry is
         * treated as already stale.
         */
        val freshUntil = fields.getOrNull(3)?.toLong() ?: if (cachedEtag == null) expires else 0L
        CacheRecord(fields[0].toLong(), expires, cachedEtag, freshUntil)
    }.getOrNull()

    private fun File.writeMetadata(record: CacheRecord) = writeText("${record.created},${record.expires},${record.etag ?: ""},${record.freshUntil}")
    /**
     * Example: days 7 gives min(expires, created + 604,800,000).
     */
    private fun CacheRecord.deadline(limits: MediaCacheLimits) = if (limits.days == -1) expires else minOf(expires, created + limits.days * DAY)
    /**
     * Looks only one folder level deep and skips metadata and temporary files.
     */
    private fun cacheFiles(context: Context) = (root(context).listFiles()?.filter(File::isDirectory).orEmpty()).flatMap { it.listFiles()?.filter(File::isFile)?.filterNot { file -> file.extension in setOf("meta", "tmp") }.orEmpty() }
    private fun root(context: Context) = File(context.cacheDir, "syrarix-media")
    private fun data(context: Context, key: MediaCacheKey) = File(File(root(context), key.folder), "${key.name}.${key.extension}")
    private fun File.metadata() = File(parentFile, "$name.meta")
    /**
     * Returns whether the data file was deleted; its record is deleted either way.
     */
    private fun remove(file: File) = file.delete().also { file.metadata().delete() }
    private fun removeFolderContents(folder: File) { folder.listFiles()?.filter(File::isFile)?.forEach(File::delete); folder.delete() }
    private fun Context.preferences() = getSharedPreferences("media-cache", Context.MODE_PRIVATE)
    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private fun String.digest() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
}
