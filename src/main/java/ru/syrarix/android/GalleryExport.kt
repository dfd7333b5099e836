package ru.syrarix.android

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.provider.MediaStore
import java.io.File
import java.security.MessageDigest

/**
 * Copies a loaded photo into the device gallery (Pictures/SyraRix) when the user turned that on for
 * its source in the media settings. Each URL is exported once; any failure is swallowed so the
 * photo itself still shows.
 */
object GalleryExport {
    fun save(context: Context, url: String, file: File, source: GallerySource?) {
        if (source == null || !MediaPreferences.gallery(context, source)) return
        runCatching {
            val preferences = context.getSharedPreferences("gallery-export", Context.MODE_PRIVATE)
            val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(24)
            val saved = preferences.getStringSet("saved", null).orEmpty()
            if (key in saved) return
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // Only files that decode as images are exported, under their own MIME type.
            val mime = bounds.outMimeType ?: return
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "syrarix-$key.${mime.substringAfter('/').replace("jpeg", "jpg")}")
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/SyraRix")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            try {
                checkNotNull(resolver.openOutputStream(item)).use { output -> file.inputStream().use { it.copyTo(output) } }
                resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                preferences.edit().putStringSet("saved", saved + key).apply()
            } catch (error: Exception) {
                // A half-written entry is removed rather than left pending in the gallery.
                resolver.delete(item, null, null)
            }
        }
    }
}
