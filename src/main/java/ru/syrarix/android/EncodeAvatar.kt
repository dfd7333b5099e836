/*
 * Flattens a bitmap onto a same-size canvas and compresses it to JPEG bytes at quality 92.
 */
package ru.syrarix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream

internal fun encodeAvatar(source: Bitmap): ByteArray {
    val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    // White goes down first so transparent pixels end up white, since JPEG keeps no alpha channel.
    canvas.drawColor(android.graphics.Color.WHITE)
    canvas.drawBitmap(source, 0f, 0f, null)
    return ByteArrayOutputStream().use { stream ->
        check(output.compress(Bitmap.CompressFormat.JPEG, 92, stream)) { "Не удалось подготовить фото" }
        stream.toByteArray()
    }
}
