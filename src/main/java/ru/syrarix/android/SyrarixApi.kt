/*
 * Fetches app configuration, top-level categories, paged listings and single listings from one
 * JSON endpoint, choosing each by a route query parameter. Every public call goes through request,
 * which builds the URL, runs an HTTP GET on the IO dispatcher, caps the body size, checks the ok
 * flag and returns the data object for the caller to map into models.
 */
package ru.syrarix.android

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SyrarixApi {
    suspend fun release(): Release {
        val data = request("config")
        // catalog_enabled wins when present; otherwise the enabled key is used, giving false when
        // both are absent.
        val enabled = data.optBoolean("catalog_enabled", data.optBoolean("enabled"))
        return Release(
            catalogEnabled = enabled,
            minimum = data.optInt("minimum_version", 1),
            latest = data.optInt("latest_version", 1),
            versionName = data.optString("version_name"),
            downloadUrl = approvedUpdateUrl(data.optString("download_url")),
            notes = data.optString("release_notes"),
        )
    }

    /**
     * Keeps only entries whose parent_id is 0 or missing, since optLong returns 0 for absent keys.
     */
    suspend fun categories(): List<Category> = objects(request("categories"), "items")
        .filter { it.optLong("parent_id") == 0L }
        .map { Category(it.getLong("id"), it.getString("name")) }

    /**
     * Category id goes out as its string form with the query, sort key and page; number and last
     * fall back to the requested page and 1.
     */
    suspend fun listings(filters: Filters, page: Int): Page {
        val data = request(
            "listings",
            "q" to filters.query,
            "category" to filters.categoryId.toString(),
            "sort" to filters.order.key,
            "page" to page.toString(),
        )

        return Page(
            listings = objects(data, "items").map { it.toListing() },
            number = data.optInt("page", page),
            last = data.optInt("pages", 1),
        )
    }

    suspend fun listing(id: Long): Listing = request("listing", "id" to id.toString()).toListing()

    private suspend fun request(route: String, vararg values: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val url = Uri.parse("https://marketplace.example/mobile-api.php").buildUpon().apply {
            appendQueryParameter("route", route)

            values.forEach { (name, value) ->
                appendQueryParameter(name, value)
            }
        }.build().toString()

        val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection

        try {
            connection.apply {
                connectTimeout = 7000
                readTimeout = 9000
                // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-SyraRix-App-Version", "106")
            }

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("Не удалось получить данные")
            }

            val bytes = connection.inputStream.use { input ->
                val maximumBytes = 1024 * 1024
                // One extra byte lets an oversized response be detected.
                val buffer = ByteArray(maximumBytes + 1)
                // Reads until end of stream or a full buffer; a body of exactly 1048576 bytes
                // passes, while anything longer fills all 1048577 bytes and is rejected.
                var total = 0
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                if (total >= buffer.size) error("Ответ слишком большой")
                buffer.copyOf(total)
            }
            val json = JSONObject(String(bytes))

            // A 200 reply still fails when ok is missing or false; the finally block disconnects
            // on every exit path.
            if (!json.optBoolean("ok")) {
                error("Данные недоступны")
            }

            json.getJSONObject("data")
        } finally {
            connection.disconnect()
        }
    }
}
