/*
 * Guards navigation and tracks load state for the report WebView. Any navigation that leaves the
 * report page is cancelled inside the view. For a saved report, a tapped top-level HTTPS link
 * without user info is handed to an outside app instead. When the report page finishes, injected
 * script applies the theme and strips site chrome before loading is cleared. Top-level network or
 * HTTP errors clear loading and set failed, and the Compose caller reads both shared states.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ReportWebViewClient(
    private val saved: JSONObject?,
    private val context: Context,
    private val report: Uri,
    private val theme: String,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = request.url.let { uri ->
    if (sameReportPage(saved, report, uri)) false else {
      // Only saved reports hand links out, and only for main-frame loads with a user gesture, so
      // redirects and frame loads are simply dropped.
      if (saved != null && request.isForMainFrame && request.hasGesture()) {
        val root = request.url
        if (root.scheme == "https" && root.host != null && root.userInfo == null) try {
          // A missing handler app is ignored, and the load is still cancelled below.
          context.startActivity(Intent(Intent.ACTION_VIEW, root))
        } catch (_: ActivityNotFoundException) {
        }
      }
      // True cancels the load in this WebView whether or not an outside app opened.
      true
    }
  }
  override fun onPageFinished(view: WebView, url: String) {
    // Only the report page itself ends the loading state; other finished URLs leave it as is.
    if (!sameReportPage(saved, report, Uri.parse(url))) return
    view.evaluateJavascript("""
                                            document.documentElement.dataset.theme = '$theme';
                                            document.querySelectorAll('.kd-site-header, .kd-footer, .vr-page-links, [data-print], .kd-bug-trigger').forEach(element => element.remove());
                                        """.trimIndent(), null)
    loading.value = false
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // Errors from images, scripts or frames are ignored; only a failed top-level load marks the
    // whole report failed.
    if (request.isForMainFrame) {
      loading.value = false
      failed.value = true
    }
  }

  override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
    if (request.isForMainFrame) {
      loading.value = false
      failed.value = true
    }
  }
}
