/*
 * Shows a map page in a WebView where the user picks a meeting point, and passes the picked
 * coordinates back through onChoose. The composable builds the page address from the current point
 * and the theme, then loads it. It polls the page's script state until the page reports ready or
 * error, or 15 seconds pass. The WebView client can also move the state to Failed on main-frame
 * errors. Choosing reads the marker coordinates from the page by script, and each asynchronous
 * step first checks that the same WebView still shows the expected document. Retrying bumps an
 * attempt counter, which recreates the WebView and resets all per-attempt state.
 */
package ru.syrarix.android

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONArray

/**
 * The script returns null unless the picker reports ready and both coordinate inputs are
 * non-empty; otherwise it returns a two-element array of the raw input strings.
 */
private const val meetingMapReadPoint = """
    (() => {
        const picker = document.querySelector('[data-kd-meeting-picker]');
        if (!picker || picker.dataset.kdMapState !== 'ready') return null;
        const lat = picker.querySelector('.kd-lat')?.value;
        const lng = picker.querySelector('.kd-lng')?.value;
        return lat && lng ? [lat, lng] : null;
    })()
"""

/**
 * The script yields loading while the page is not the pick page, and error when the document
 * finished loading without a picker element; otherwise it yields the picker's own state attribute,
 * which defaults to loading.
 */
private const val meetingMapReadState = """
    (() => {
        if (location.pathname !== '/meeting-point.php' || new URLSearchParams(location.search).get('app') !== 'pick')
            return 'loading';
        const picker = document.querySelector('[data-kd-meeting-picker]');
        if (!picker) return document.readyState === 'complete' ? 'error' : 'loading';
        return picker.dataset.kdMapState || 'loading';
    })()
"""

// True when [actual] is the same page as [expected]: scheme, authority, path, query and, if set, fragment.
fun sameMeetingMapDocument(actual: String?, expected: Uri): Boolean {
    // A null current URL never matches.
    val uri = actual?.let { Uri.parse(it) } ?: return false
    // Parameter names compare as sets, so the order of distinct names is ignored, but repeated
    // values of one name must match in order. The fragment is checked only when expected has one,
    // so an expected URL without a fragment also matches the same page ending in #x.
    return uri.scheme == expected.scheme &&
        uri.encodedAuthority == expected.encodedAuthority &&
        uri.encodedPath == expected.encodedPath &&
        (expected.fragment == null || uri.fragment == expected.fragment) &&
        uri.queryParameterNames == expected.queryParameterNames &&
        expected.queryParameterNames.all { uri.getQueryParameters(it) == expected.getQueryParameters(it) }
}

/**
 * Wraps the callback API as a suspend call. The value arrives JSON-encoded, so a string result
 * comes back quoted and a JavaScript null comes back as the text null. The isActive check drops a
 * result that arrives after the waiting coroutine was cancelled, for example by the load timeout.
 */
suspend fun WebView.meetingDocumentValue(script: String): String? = suspendCancellableCoroutine { continuation ->
    evaluateJavascript(script) { value ->
        if (continuation.isActive) continuation.resume(value)
    }
}

@Composable
fun ChatMeetingMapPicker(point: ChatMeetingPoint?, onBack: () -> Unit, onChoose: (ChatMeetingPoint) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A background luminance under 0.40 counts as dark and selects the dark page theme; a change
    // rebuilds the URL and so the whole attempt state.
    val dark = colors.background.luminance() < 0.40f
    val url = remember(point, dark) {
        Uri.parse("https://meetings.example/meeting-point.php").buildUpon()
            .appendQueryParameter("app", "pick")
            .appendQueryParameter("theme", if (dark) "dark" else "light")
            .also { builder -> point?.let { builder.appendQueryParameter("p", it.encodedCoordinates()) } }
            .build()
    }
    // Holds the latest onChoose, so the JavaScript callback, which can fire after a recomposition,
    // calls the current lambda.
    val replacePoint by rememberUpdatedState(onChoose)
    // attempt resets to 0 when the URL changes. The state below is keyed on both url and attempt,
    // so a retry starts with no WebView, Loading and no error.
    var attempt by remember(url) { mutableIntStateOf(0) }
    var localMap by remember(url, attempt) { mutableStateOf<WebView?>(null) }
    var state by remember(url, attempt) { mutableStateOf(MeetingMapState.Loading) }
    var selectionError by remember(url, attempt) { mutableStateOf("") }
    // Restarts whenever the WebView or the state changes; only a present WebView in Loading is
    // polled.
    LaunchedEffect(localMap, state) {
        val map = localMap ?: return@LaunchedEffect
        if (state != MeetingMapState.Loading) return@LaunchedEffect
        // Checks every 250 ms, so about 60 times within 15 seconds; a timeout yields null, which
        // becomes Failed.
        val result = withTimeoutOrNull(15_000) {
            var current = MeetingMapState.Loading
            while (current == MeetingMapState.Loading) {
                // Until the WebView shows the expected address, the check is skipped and the loop
                // keeps waiting.
                if (sameMeetingMapDocument(map.url, url)) {
                    current = when (map.meetingDocumentValue(meetingMapReadState)) {
                        "\"ready\"" -> MeetingMapState.Ready
                        "\"error\"" -> MeetingMapState.Failed
                        else -> MeetingMapState.Loading
                    }
                }
                if (current == MeetingMapState.Loading) delay(250)
            }
            current
        }
        // Applies the result only if the WebView is still current and nothing else, such as the
        // client's error callback, has already moved the state out of Loading.
        if (localMap === map && state == MeetingMapState.Loading) state = result ?: MeetingMapState.Failed
    }
    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.Default.ArrowBack, null) }
            Text("Точка на карте", style = MaterialTheme.typography.titleLarge)
        }
        if (state == MeetingMapState.Failed) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = colors.surfaceContainerLow,
                border = BorderStroke(1.dp, colors.outlineVariant),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "Не загрузилась карта.",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant
                )
            }
            // Incrementing attempt rekeys all per-attempt state and the WebView block below.
            FilledTonalButton({ attempt++ }, Modifier.fillMaxWidth()) { Text("Попробовать ещё раз") }
            TextButton(onBack, Modifier.fillMaxWidth()) { Text("Назад") }
        } else {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = colors.surfaceContainerLow,
                border = BorderStroke(1.dp, colors.outlineVariant),
                modifier = Modifier.fillMaxWidth().height(294.dp)
            ) {
                // Keyed on url and attempt, so a retry or a new URL disposes the old WebView
                // through onRelease and runs the factory again.
                key(url, attempt) {
                    AndroidView(
                        factory = { context ->
                            WebView(context).apply {
                                // Publishing the instance here starts the polling effect.
                                localMap = this
                                setBackgroundColor(colors.surfaceContainerLow.toArgb())
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.setGeolocationEnabled(false)
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                                // The client gets a getter rather than the instance, so callbacks
                                // from a released WebView are ignored once localMap points
                                // elsewhere or is null.
                                webViewClient = MeetingMapWebViewClient(url, { localMap }) { state = it }
                                loadUrl(url.toString())
                            }
                        },
                        modifier = Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium),
                        onRelease = { map ->
                            if (localMap === map) localMap = null
                            map.stopLoading()
                            map.destroy()
                        }
                    )
                }
            }
            if (state == MeetingMapState.Loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                MeetingStatus("Загружаем карту…")
            }
            if (selectionError.isNotBlank()) MeetingStatus(selectionError)
            // Enabled only in Ready, which the polling loop sets once the page script reports
            // ready.
            Button(
                enabled = state == MeetingMapState.Ready,
                onClick = {
                    val map = localMap ?: return@Button
                    if (!sameMeetingMapDocument(map.url, url)) return@Button
                    map.evaluateJavascript(meetingMapReadPoint) { raw ->
                        if (localMap !== map || !sameMeetingMapDocument(map.url, url)) return@evaluateJavascript
                        // The raw text is a JSON array or null. Anything that does not parse as an
                        // array leaves pair null, which shows the hint to tap the map.
                        val pair = runCatching { JSONArray(raw) }.getOrNull()
                        val picked = pair?.let { meetingCoordinates(it.optDouble(0), it.optDouble(1)) }
                        if (picked == null) {
                            selectionError = "Коснитесь карты, чтобы поставить точку."
                        } else if (point != null && point.encodedCoordinates() == picked.encodedCoordinates()) {
                            replacePoint(picked.copy(address = point.address))
                        } else {
                            replacePoint(picked)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Выбрать эту точку") }
        }
    }
}
