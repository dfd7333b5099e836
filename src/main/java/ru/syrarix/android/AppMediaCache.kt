package ru.syrarix.android

import android.net.Uri
import java.util.Locale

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
    if (publicHeader != "1" || !validImageEtag(etag)) return 0L
    val directives = imageCacheDirectives(cacheControl)
    if ("private" !in directives) return 0L
    // A directive counts even with an argument, e.g. no-cache="set-cookie" still disables reuse.
    if (directives.any { it.substringBefore('=') in setOf("no-cache", "no-store") }) return 0L
    // A repeated max-age makes singleOrNull return null, so "max-age=60, max-age=30" yields 0;
    // "max-age=60" yields 60.
    return directives.singleOrNull { it.startsWith("max-age=") }
        ?.substringAfter('=')
        ?.toLongOrNull()
        ?.takeIf { it in 1L..120L }
        ?: 0L
}

/** Only chat attachments served by the app's own host are trusted. */
fun trustedChatMedia(uri: Uri): Boolean {
    val base = Uri.parse("https://app.example")
    // Uri reports -1 for an absent port, so an explicit ":443" does not match the base.
    return uri.scheme == base.scheme && uri.host == base.host && uri.port == base.port &&
        uri.path == "/chat-attachment.php" && uri.userInfo == null
}
