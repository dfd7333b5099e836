/*
 * Parses listing JSON into Listing values and checks URLs against fixed scheme, host, port and
 * path rules. Photo URLs are filtered while parsing, so rejected ones never reach a Listing.
 */
package ru.syrarix.android

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

const val SITE = "https://syrarix.ru"

fun approvedUpdateUrl(value: String): String? {
    val uri = Uri.parse(value)
    // Requires https, no user info and the default or 443 port, then a host-specific path test; a
    // path ending in .APK passes because the suffix test ignores case.
    val trusted = uri.scheme == "https" && uri.userInfo == null &&
        uri.port in setOf(-1, 443) && when (uri.host) {
        "syrarix.ru", "www.syrarix.ru" -> uri.path?.endsWith(".apk", ignoreCase = true) == true
        "rustore.ru", "www.rustore.ru" -> uri.path == "/catalog/app/ru.syrarix.android"
        "play.google.com" -> uri.path == "/store/apps/details" &&
            uri.getQueryParameter("id") == "ru.syrarix.android"
        else -> false
    }
    return value.takeIf { trusted }
}
fun approvedPhotoUrl(value: String?) = value?.takeIf { raw ->
    val uri = Uri.parse(raw)
    uri != null && uri.scheme == "https" && uri.host in setOf("syrarix.ru", "www.syrarix.ru") &&
        uri.userInfo == null && uri.port in setOf(-1, 443)
}


/**
 * A missing key gives an empty list; a non-object element makes getJSONObject throw.
 */
internal fun JSONObject.objects(key: String) = optJSONArray(key)?.let { array ->
    List(array.length()) { array.getJSONObject(it) }
} ?: emptyList()

/**
 * A missing id or title throws. A missing or non-numeric price becomes null, and rejected gallery
 * entries are dropped.
 */
internal fun JSONObject.toListing() = Listing(
    id = getLong("id"), title = getString("title"),
    price = optString("price").toBigDecimalOrNull(), location = optString("location"),
    photo = approvedPhotoUrl(optString("photo")), description = optString("description"),
    gallery = optJSONArray("photos")?.let { array ->
        List(array.length()) { approvedPhotoUrl(array.getString(it)) }.filterNotNull()
    } ?: emptyList(), seller = optJSONObject("seller")?.optString("name") ?: "",
)
