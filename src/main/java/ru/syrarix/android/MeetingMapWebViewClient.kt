/*
 * Keeps the picker WebView on its expected page and reports main-frame load failures back to the
 * composable as Failed.
 */
package ru.syrarix.android

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class MeetingMapWebViewClient(
    private val url: Uri,
    private val currentMap: () -> WebView?,
    private val setState: (MeetingMapState) -> Unit,
) : WebViewClient() {
    /**
     * A main-frame navigation away from the expected document is blocked; subresources load only
     * over http or https.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        if (request.isForMainFrame) !sameMeetingMapDocument(request.url.toString(), url)
        else request.url.scheme !in listOf("https", "http")

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors from a WebView that is no longer current, or from subresources, are ignored.
        if (currentMap() === view && request.isForMainFrame) setState(MeetingMapState.Failed)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {
        if (currentMap() === view && request.isForMainFrame) setState(MeetingMapState.Failed)
    }
}
