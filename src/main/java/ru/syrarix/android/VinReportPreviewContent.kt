/*
 * Shows a report page in a WebView under a header row with a back button, the title and a PDF
 * print button, and lays a failure view over the page when loading fails. The three MutableState
 * holders are shared with the web client and the failure view: pageDelegate holds the WebView once
 * it is built, while loadingDelegate and failedDelegate drive the progress bar, the print button
 * and the overlay. The WebView is published to pageDelegate before the report starts loading, and
 * it is stopped and destroyed when Compose releases it.
 */
package ru.syrarix.android

import android.content.Context
import android.net.Uri
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * Keeps no mutable state of its own; all of it arrives through the MutableState parameters, so the
 * caller owns their lifetime.
 */
internal class VinReportPreviewContent(
    private val onClose: () -> Unit,
    private val title: String,
    private val context: Context,
    private val pageDelegate: MutableState<WebView?>,
    private val loadingDelegate: MutableState<Boolean>,
    private val failedDelegate: MutableState<Boolean>,
    private val report: Uri,
    private val surface: Color,
    private val saved: JSONObject?,
    private val theme: String,
    private val document: String?,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed only on onClose, and it reads pageDelegate.value on each click instead of
                // capturing it, so a WebView built after this lambda is still found.
                val onBack: () -> Unit = remember(onClose) {
                    {
                        val pageView: WebView? = pageDelegate.value
                        // With no WebView yet, or no page history left, back closes the screen;
                        // otherwise it steps back one page.
                        if (pageView == null || !pageView.canGoBack()) {
                            onClose.invoke()
                        } else {
                            pageView.goBack()
                        }
                    }
                }
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    title,
                    modifier = Modifier.weight(1.0f),
                    style = MaterialTheme.typography.titleMedium
                )
                // Printing is offered only once the report page itself is shown without errors
                val pageView: WebView? = pageDelegate.value
                val url: String? = pageView?.url
                // Reading the state values here recomposes the header when they change, but
                // pageView.url is not a state and is only re-read on such recompositions. Only
                // paths are compared, so with a report path of /r/1 the page /r/1?x=2 can be
                // printed and /r/2 cannot.
                val canPrint: Boolean = !loadingDelegate.value &&
                    !failedDelegate.value &&
                    url != null &&
                    Uri.parse(url).path == report.path
                // Reads the WebView at click time. If there is no view, no adapter or no print
                // service, the click does nothing.
                val onPrint: () -> Unit = remember(title, context) {
                    {
                        val printedPage: WebView? = pageDelegate.value
                        if (printedPage != null) {
                            val createPrintDocumentAdapter =
                                printedPage.createPrintDocumentAdapter("Вектра — $title")
                            if (createPrintDocumentAdapter != null) {
                                val printManager: PrintManager? =
                                    context.getSystemService(PrintManager::class.java)
                                // Passing null attributes leaves the print job on the print
                                // service's default settings.
                                printManager?.print(
                                    "Вектра — $title",
                                    createPrintDocumentAdapter,
                                    null
                                )
                            }
                        }
                    }
                }
                TextButton(onClick = onPrint, enabled = canPrint) {
                    Text("PDF")
                }
            }
            // Shown above the page while loadingDelegate is true.
            if (loadingDelegate.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Box(modifier = Modifier.weight(1.0f)) {
                // The factory is rebuilt only when one of these inputs changes; it configures the
                // view, wires the shared states into the web client and starts the load.
                val factory: (Context) -> WebView =
                    remember(surface, saved, report, context, theme, document) {
                        { viewContext: Context ->
                            val webView = WebView(viewContext)
                            webView.setBackgroundColor(surface.toArgb())
                            webView.settings.setJavaScriptEnabled(true)
                            webView.settings.setDomStorageEnabled(true)
                            webView.settings.setAllowFileAccess(false)
                            webView.settings.setAllowContentAccess(false)
                            webView.setWebViewClient(
                                ReportWebViewClient(saved, context, report, theme, loadingDelegate, failedDelegate)
                            )
                            // Published before loading starts, so the back and print handlers can
                            // reach the view as soon as the first page begins.
                            pageDelegate.value = webView
                            loadReport(document, report, webView)
                            webView
                        }
                    }
                // Remembered without keys, so a single release lambda is kept for this
                // composition; stopping first halts any pending load before the view is destroyed.
                val onRelease: (WebView) -> Unit = remember {
                    { webView: WebView ->
                        webView.stopLoading()
                        webView.destroy()
                    }
                }
                AndroidView(
                    factory = factory,
                    modifier = Modifier.fillMaxSize(),
                    onRelease = onRelease
                )
                // Drawn after the AndroidView inside the Box, so it sits on top of the page and
                // hides it with the surface colour while the WebView stays in place.
                if (failedDelegate.value) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = surface
                    ) {
                        ReportContent(
                            failedDelegate,
                            loadingDelegate,
                            pageDelegate,
                            document,
                            report
                        )()
                    }
                }
            }
        }
    }
}
