/*
 * Uploads a profile photo with its zoom and offsets, then applies the returned avatar, drops
 * cached profile routes, shows the server message, runs onSaved and forces a reload.
 */
package ru.syrarix.android

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NativeModel.saveAvatarRequest(
    image: Bitmap?,
    revision: String,
    zoom: Float,
    x: Float,
    y: Float,
    onSaved: () -> Unit,
) {
    // Encoding runs on the IO dispatcher; a null image uploads no bytes, only the fields below.
    val data = image?.let { withContext(Dispatchers.IO) { encodeAvatar(it) } }
    val fields = JSONObject()
        .put("revision", revision)
        .put("avatar_zoom", zoom.toDouble())
        .put("avatar_x", x.toDouble())
        .put("avatar_y", y.toDouble())
    val response = api.saveAvatar(fields, data, requireNotNull(token)) as JSONObject
    setProfileAvatar(response.text("avatar").ifBlank { null })
    catalogCache.keys.removeAll { it.route == "profile" }
    setNotice(response.text("message"))
    onSaved()
    reload(force = true)
}
