/*
 * Shows a titled screen with a WebView map of listings, filtered by the category read from the
 * destination's JSON params and themed to match the app. The page URL is rebuilt when the theme or
 * category changes, and key(mapUrl) then swaps in a new WebView; the old one is stopped and
 * destroyed on release. Geolocation prompts from the map's origin wait in a single pending slot
 * while Android location permissions are requested. They are answered when the result comes back
 * or when the screen is disposed. Main-frame navigation never leaves the map, and listing links on
 * the origin open the native listing destination.
 */
package ru.syrarix.android

import android.Manifest
import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

@Composable
@SuppressLint("SetJavaScriptEnabled")
fun ListingsMapScreen(model: NativeModel, darkTheme: Boolean) {
    val origin = remember { Uri.parse("https://listings.example") }
    // The JSONObject constructor throws if params is not valid JSON. optLong yields 0 when
    // "category" is missing or not numeric, so the URL then carries category=0.
    val categoryId = remember(model.destination.params) {
        JSONObject(model.destination.params).optLong("category")
    }
    val mapUrl = remember(darkTheme, categoryId) {
        Uri.parse("https://listings.example/listings-map.php").buildUpon()
            .appendQueryParameter("app", "1")
            .appendQueryParameter("theme", if (darkTheme) "dark" else "light")
            .appendQueryParameter("category", categoryId.toString())
            .build().toString()
    }
    // Holds at most one pending prompt as (site, callback); while it is set, any further prompt is
    // denied immediately.
    val geolocation = remember { mutableStateOf<Pair<String, GeolocationPermissions.Callback>?>(null) }
    // Location is granted if either permission was granted, for example coarse only. Passing
    // retain=false means the page is asked again on its next request.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        geolocation.value?.let { (site, callback) ->
            callback(site, permissions.values.any { it }, false)
        }
        geolocation.value = null
    }
    // Denies any prompt still pending when the screen leaves, so the page's geolocation request
    // does not stay unanswered.
    DisposableEffect(Unit) {
        onDispose { geolocation.value?.let { (site, callback) -> callback(site, false, false) } }
    }
    Column(Modifier.fillMaxSize()) {
        Text(
            "Объявления на карте",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
        )
        // The factory runs only once per AndroidView instance, so keying on the URL is what
        // reloads the map after a theme or category change.
        key(mapUrl) {
            AndroidView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.setGeolocationEnabled(true)
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                        webChromeClient = object : WebChromeClient() {
                            override fun onGeolocationPermissionsShowPrompt(
                                site: String,
                                callback: GeolocationPermissions.Callback
                            ) {
                                // Prompts from other origins are refused, and so is a second
                                // prompt arriving while one is pending.
                                if (!siteUri(origin, Uri.parse(site)) || geolocation.value != null) {
                                    callback(site, false, false)
                                    return
                                }
                                geolocation.value = site to callback
                                permissionLauncher.launch(
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                                )
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            // Main-frame navigation never leaves the map; listing links open the native screen.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                // Subframe loads are left to the WebView to handle normally.
                                if (!request.isForMainFrame) return false
                                val uri = request.url
                                // For example, id=42 gives 42, while id=0, id=-5 or id=abc give
                                // null, and the link is ignored.
                                val id = uri.getQueryParameter("id")?.toLongOrNull()?.takeIf { it > 0 }
                                if (siteUri(origin, uri) && uri.path == "/listing.php" && id != null) {
                                    model.navigate(Destination("listing", id = id))
                                }
                                // Returning true cancels every main-frame navigation, including
                                // links that matched nothing.
                                return true
                            }
                        }
                        loadUrl(mapUrl)
                    }
                },
                onRelease = { webView ->
                    webView.stopLoading()
                    webView.destroy()
                }
            )
        }
    }
}

// Same scheme, host and port as the origin, and no user info.
private fun siteUri(origin: Uri, other: Uri): Boolean =
    other.scheme == origin.scheme && other.host == origin.host && other.port == origin.port &&
        other.userInfo == null
