/*
 * Shows a VIN report in a full-screen dialog around a WebView. A demo report is fetched from the
 * site by URL. A saved report is rendered from its JSON into a local HTML shell whose base URL is
 * the report address, so the shell's root-relative stylesheet and script load from the site. The
 * theme is picked from the background luminance and fed both into that HTML and to the page.
 * Dismissal goes through navigateBack, which steps back through page history before closing.
 */
package ru.syrarix.android

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

// Site pages that a demo preview may stay on.
private fun allowedPreviewPage(uri: Uri): Boolean {
  val root = Uri.parse("https://site.example")
  // Scheme, host, port and user info must all match the root; Uri.port is -1 when absent, so an
  // explicit ":443" is rejected.
  if (uri.scheme != root.scheme || uri.host != root.host || uri.port != root.port || uri.userInfo != null) return false
  // The report page passes only with demo=1, the offer example page always passes, and the fixture
  // page and every other path are refused.
  return when (uri.path) {
    "/vin-report.php" -> uri.getQueryParameter("demo") == "1"
    "/vin-report-example-offer.php" -> true
    "/fixture-vin-offer.php" -> false
    else -> false
  }
}

@Composable
fun VinReportPreview(listingId: Long, saved: JSONObject? = null, onClose: () -> Unit) {
  val context = LocalContext.current
  val surface = MaterialTheme.colorScheme.background
  // Luminance below one half picks dark, for example 0.1 gives "dark" and 0.9 gives "light".
  val theme = if (surface.luminance() < .5f) "dark" else "light"
  // A saved report keeps the bare vin-report.php URL, while a demo adds demo=1 and, for listing id
  // 42, also listing_id=42; ids of zero or less are left out.
  val report = remember(listingId, saved) {
    Uri.parse("https://site.example").buildUpon().appendPath("vin-report.php").also { uri ->
      if (saved == null) {
        uri.appendQueryParameter("demo", "1")
        if (listingId > 0) uri.appendQueryParameter("listing_id", listingId.toString())
      }
    }.build()
  }
  // Only saved reports get local HTML; a null value here makes loadReport fetch the URL instead.
  val html = remember(saved, theme) { saved?.let { mobileVinHtml(it, theme) } }
  val page = remember { mutableStateOf<WebView?>(null) }
  val loading = remember { mutableStateOf(true) }
  val failed = remember { mutableStateOf(false) }
  val title = if (saved == null) "Пример VIN-отчёта" else "VIN-отчёт"
  // Remembered per onClose, so recomposition keeps handing the dialog the same callback object.
  val closePage = remember(onClose) { NavigateBack(onClose, page) }
  Dialog(onDismissRequest = closePage, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
    MatchSheetSystemBars()
    Surface(Modifier.fillMaxSize(), color = surface) {
      VinReportPreviewContent(onClose, title, context, page, loading, failed, report, surface, saved, theme, html)()
    }
  }
}

internal fun navigateBack(onClose: () -> Unit, page: MutableState<WebView?>) {
  // With no WebView yet, or no history to go back to, the dialog closes.
  page.value?.takeIf(WebView::canGoBack)?.goBack() ?: onClose()
}

internal fun loadReport(html: String?, report: Uri, view: WebView) {
  // Using the report URL as the base URL gives the local page the site origin, which
  // sameReportPage and the shell's relative links depend on.
  if (html == null) view.loadUrl(report.toString())
  else view.loadDataWithBaseURL(report.toString(), html, "text/html", "UTF-8", null)
}

/**
 * A demo report may move between the allowed preview pages; a saved report stays on its own page.
 */
internal fun sameReportPage(saved: JSONObject?, report: Uri, url: Uri) = if (saved == null) {
  allowedPreviewPage(url)
} else url.buildUpon().fragment(null).build() == report

// Page that renders the saved report with the site's VIN report script and stylesheet.
private fun mobileVinHtml(saved: JSONObject, theme: String): String {
  // org.json getJSONObject throws if report or methods is missing; the photo becomes an empty
  // string when approvedPhotoUrl returns null.
  val payload = JSONObject().put("report", saved.getJSONObject("report")).put("methods", saved.getJSONObject("methods"))
    .put("logo", "Витрина").put("photo", approvedPhotoUrl(saved.text("photo")).orEmpty()).toString()
  return """
        <!doctype html>
        <html lang="ru" data-theme="$theme">
          <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <meta name="referrer" content="no-referrer">
            <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' https: data:; font-src 'self' data:; base-uri 'none'; form-action 'none'">
            <link rel="stylesheet" href="/assets/css/vin-report.css">
            <script src="/assets/js/vin-report.js" defer></script>
            <title>VIN-отчёт — Витрина</title>
          </head>
          <body class="kd-public-page vr-screen">
            <main class="vr-wrap vr-page">
              <p class="vr-alert" id="vr-error" role="alert" hidden></p>
              <div id="vr-report" aria-live="polite"></div>
            </main>
            <script type="application/json" id="vr-config">${payload.replace("<", "\\u003c")}</script>
          </body>
        </html>
    """.trimIndent()
}
