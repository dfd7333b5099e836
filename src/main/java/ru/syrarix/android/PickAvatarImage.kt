/*
 * Runs a suspend image read that updates the avatar editor's Compose state: status flags change
 * before the read, and the image and crop change only when the read succeeds.
 */
package ru.syrarix.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Loads the chosen picture as the new avatar, resetting the crop; the reading flag is cleared on any outcome.
internal suspend fun pickAvatarImage(
    context: Context,
    uri: Uri,
    reading: MutableState<Boolean>,
    readError: MutableState<String>,
    savingAttempted: MutableState<Boolean>,
    image: MutableState<Bitmap?>,
    crop: MutableState<AvatarCrop>,
    replacement: MutableState<Boolean>,
) {
    reading.value = true
    // Clears any earlier message so a stale error is not shown during a new attempt.
    readError.value = ""
    savingAttempted.value = false
    try {
        val picked = readLocalImage(context, uri, 1800)
        // These assignments run only after the read returns, so a failed read leaves the previous
        // image and crop in place.
        image.value = picked
        crop.value = AvatarCrop()
        replacement.value = true
    } catch (cancelled: CancellationException) {
        // Rethrows so coroutine cancellation propagates instead of being shown to the user as a
        // read error.
        throw cancelled
    } catch (_: Exception) {
        readError.value = "Не удалось открыть фотографию. Выберите другой файл."
    } finally {
        reading.value = false
    }
}
