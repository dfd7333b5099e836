/*
 * Renders the registration captcha step in Compose, choosing a variant from the provider string in
 * the form's captcha JSON. The local variant decodes a Base64 image and passes a filtered answer
 * up through onAnswer. The hosted variant opens a dialog whose WebView loads the SmartCaptcha
 * widget. The page reports back by navigating to a fixed callback URL whose fragment carries the
 * token or an unavailable marker. State lives with the caller: answer flows in, and onAnswer and
 * onRefresh flow out, so a new form resets the remembered image and dialog state.
 */
package ru.syrarix.android

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import org.json.JSONObject

/**
 * Stateless towards the caller: answer is only read, and every change or refresh request goes back
 * through onAnswer or onRefresh.
 */
@Composable
fun RegistrationCaptcha(
    form: RegistrationForm, answer: String, onAnswer: (String) -> Unit,
    onRefresh: () -> Unit, enabled: Boolean
) {
    // A missing provider reads as an empty string and, like any unknown value, falls to the error
    // text; "off" renders nothing.
    when (form.captcha.optString("provider")) {
        "off" -> Unit
        "local" -> {
            // Decoded once per form. runCatching covers a missing "image" key and malformed
            // Base64, and a null from BitmapFactory covers bytes that are not an image, so any
            // failure leaves bitmap null.
            val bitmap = remember(form) {
                runCatching {
                    val data = Base64.decode(form.captcha.getString("image"), Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
                }.getOrNull()
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Without a usable image only a fetch button is shown, so no answer can be typed
                // until onRefresh supplies a new form.
                if (bitmap != null) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            bitmap, "Пять символов проверочного кода",
                            Modifier.weight(1f).height(60.dp), alignment = Alignment.CenterStart
                        )
                        IconButton(onClick = onRefresh, enabled = enabled) {
                            Icon(Icons.Default.Refresh, "Получить новую проверку")
                        }
                    }
                    AccountField(answer, {
                        // Keeps letters and digits and caps the length at five, so pasting "ab-c1
                        // 2x9" yields "abc12".
                        onAnswer(it.filter(Char::isLetterOrDigit).take(5))
                    }, "Код с картинки", enabled, keyboardType = KeyboardType.Ascii)
                } else {
                    TextButton(onRefresh, enabled = enabled) { Text("Получить проверку") }
                }
            }
        }
        "yandex" -> {
            // Keyed on form, so a refreshed form always starts with the dialog closed.
            var open by remember(form) { mutableStateOf(false) }
            when {
                // Any non-empty answer counts as a finished check and hides the button; clearing
                // the answer brings it back.
                answer.isNotEmpty() -> Text(
                    "Проверка пройдена", color = MaterialTheme.colorScheme.primary
                )
                else -> {
                    OutlinedButton(
                        onClick = { open = true }, Modifier.fillMaxWidth(), enabled = enabled
                    ) { Text("Пройти проверку") }
                    if (open) {
                        Dialog(onDismissRequest = { open = false }) {
                            Surface(shape = MaterialTheme.shapes.extraLarge) {
                                Column(
                                    Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Text("Проверка регистрации", style = MaterialTheme.typography.titleMedium)
                                    YandexRegistrationCaptcha(
                                        form.captcha.optString("site_key"),
                                        { token -> onAnswer(token); open = false },
                                        { open = false; onRefresh() }, enabled
                                    )
                                    TextButton({ open = false }) { Text("Отмена") }
                                }
                            }
                        }
                    }
                }
            }
        }
        else -> Text(
            "Проверка регистрации временно недоступна.",
            color = MaterialTheme.colorScheme.error
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun YandexRegistrationCaptcha(
    key: String, onToken: (String) -> Unit, onError: () -> Unit, enabled: Boolean
) {
    // The WebViewClient is built once in the factory, so it reads the latest onToken through this
    // state instead of capturing the first lambda.
    val tokenCallback = rememberUpdatedState(onToken)
    // Set from WebView callbacks. Flipping it recomposes into the error branch, which removes the
    // AndroidView and runs onRelease.
    var failed by remember(key) { mutableStateOf(false) }
    // The key must be 8 to 200 characters of letters, digits, underscore or hyphen before it is
    // placed into the page script.
    if (!Regex("[a-zA-Z0-9_-]{8,200}").matches(key) || failed) {
        Text("Не удалось загрузить проверку.", color = MaterialTheme.colorScheme.error)
        TextButton(onError, enabled = enabled) { Text("Получить новую проверку") }
        return
    }
    AndroidView(
        modifier = Modifier.fillMaxWidth().height(326.dp), factory = { context ->
            WebView(context).apply {
                contentDescription = "Проверка Яндекс SmartCaptcha"
                // Zero is a fully transparent colour, so the dialog surface shows behind the
                // widget.
                setBackgroundColor(0)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                webViewClient = object : WebViewClient() {
                    // The widget page reports its result by navigating to the callback URL
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean {
                        val uri = request.url
                        // Subframe navigations proceed only over https, and any other scheme is
                        // blocked.
                        if (!request.isForMainFrame) return uri.scheme != "https"
                        if (uri.scheme == "https" && uri.host == "service.example" &&
                            uri.path == "/.well-known/app-captcha"
                        ) {
                            // Uri.getFragment returns the decoded fragment, undoing
                            // encodeURIComponent from the page script.
                            when (val fragment = uri.fragment) {
                                "unavailable" -> failed = true
                                null -> Unit
                                else -> if (fragment.length in 1..8192) {
                                    tokenCallback.value(fragment)
                                }
                            }
                        }
                        // Every main-frame navigation is cancelled, so the captcha page is never
                        // replaced, including by the callback URL itself.
                        return true
                    }
                    override fun onReceivedError(
                        view: WebView, request: WebResourceRequest, error: WebResourceError
                    ) {
                        // Only main-frame failures disable the widget. A failed script load is
                        // reported by the page's onerror handler through the unavailable fragment.
                        if (request.isForMainFrame) failed = true
                    }
                }
                // The https base URL gives the inline page that origin and makes its callback
                // navigations reach the interceptor above. The key is embedded as a quoted JSON
                // string literal.
                loadDataWithBaseURL(
                    "https://service.example/", """
                    <!doctype html><html lang="ru"><head><meta charset="utf-8">
                    <meta name="viewport" content="width=device-width,initial-scale=1">
                    <style>html,body{margin:0;padding:0}#widget{min-height:104px}</style>
                    <script>
                    function captchaReady() {
                      smartCaptcha.render('widget',{sitekey:${JSONObject.quote(key)},hl:'ru',callback:function(token){
                        location.href='https://service.example/.well-known/app-captcha#'+encodeURIComponent(token);
                      }});
                    }
                    function captchaFailed() {
                      location.href='https://service.example/.well-known/app-captcha#unavailable';
                    }
                    </script><script defer onerror="captchaFailed()" src="https://smartcaptcha.cloud.yandex.ru/captcha.js?render=onload&amp;onload=captchaReady"></script>
                    </head><body><div id="widget"></div></body></html>
                    """.trimIndent(), "text/html", "UTF-8", null
                )
            }
        }, update = { it.isEnabled = enabled }, onRelease = { view ->
            view.stopLoading()
            view.destroy()
        })
}
