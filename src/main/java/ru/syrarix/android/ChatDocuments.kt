/*
 * Shows a chat attachment in a full-screen dialog. The file is read off the main thread into a PDF
 * page count, a list of text blocks or an unavailable marker, and the dialog chooses a status
 * line, a PDF page list or a text list from that result. Each PDF page is rendered to its own
 * bitmap when its list item is composed, by reopening the file. TXT and DOCX text is split into
 * blocks so a lazy list lays out only the visible ones. Both viewers share a pinch modifier that
 * keeps zoom within 1..3, and the header action hands the file to another app.
 */
package ru.syrarix.android

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.FileProvider
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

// Полноэкранный просмотр вложенного документа: PDF, TXT или DOCX.
@Composable
fun ChatDocumentViewer(
    file: File?,
    name: String,
    error: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed by file, so switching to another file clears the error tint left by a failed open.
    val openFailed = remember(file) { mutableStateOf(false) }
    // Restarts whenever file changes. It stays null while reading, which the when below shows as
    // the loading status. readDocument turns any failure into Unavailable, so a bad file never
    // leaves this stuck at null.
    val content = produceState<DocumentContent?>(null, file) {
        value = file?.let { withContext(Dispatchers.IO) { readDocument(it) } }
    }
    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen instead of the
    // default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // With allowDownToY = 0 the fade modifier returns the modifier unchanged, so the
            // header and content draw without any fade.
            Column(Modifier.fadeHeaderContent(allowDownToY = 0f)) {
                // The action button is disabled when file is null, and the labelled return leaves
                // the lambda without touching the flag. The flag is set to the negation of
                // success, so a later successful open clears the error tint.
                ChatOverlaySheetHeader(
                    title = name,
                    actionContentDescription = "Открыть",
                    activeActionColor = MaterialTheme.colorScheme.primary,
                    primaryActionEnabled = file != null,
                    actionError = openFailed.value,
                    onClose = onClose,
                    onAction = {
                        openFailed.value = !openChatFile(
                            context, file ?: return@ChatOverlaySheetHeader,
                            error, "Не удалось открыть файл")
                    },
                )
                // Order matters: a missing file shows the caller's error text, and a null result
                // means reading has not finished yet.
                when {
                    file == null -> DocumentStatus(error, Modifier.fillMaxSize())
                    content.value == null -> DocumentStatus("Открываем документ…",
                        Modifier.fillMaxSize())
                    else -> when (val document = content.value) {
                        DocumentContent.Unavailable -> DocumentStatus(
                            "Этот документ нельзя отобразить", Modifier.fillMaxSize())
                        is DocumentContent.Pdf -> PdfPages(file, document.pages)
                        is DocumentContent.TextFile -> DocumentText(document.blocks)
                        // Already excluded by the branch above. It only keeps the when exhaustive
                        // so the other branches get the smart cast.
                        null -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Shared by the dialog, the text viewer and failed PDF pages for loading, empty and error
 * messages.
 */
@Composable internal fun DocumentStatus(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

// Текст хранится блоками, поэтому LazyColumn виртуализирует его и документ целиком не рисуется.
// Pinch плавно меняет размер текста в пределах от 1 до 3.
@Composable internal fun DocumentText(blocks: List<String>) {
    // Happens for an empty TXT file, and for a DOCX whose body yields no text once trailing
    // whitespace is trimmed.
    if (blocks.isEmpty()) return DocumentStatus("Файл пуст")
    // Multiplier applied to the theme's body font. It is reset only when this composable leaves
    // composition.
    var zoomSteps by remember { mutableFloatStateOf(1f) }
    // Line height is scaled only when the theme specifies it. An unspecified value is left for the
    // text engine to derive from the scaled size. For example, 16sp at 1.5 becomes 24sp.
    val body = MaterialTheme.typography.bodyLarge.let { style ->
        style.copy(
            fontSize = style.fontSize * zoomSteps,
            lineHeight = if (style.lineHeight.isSpecified) style.lineHeight * zoomSteps else style.lineHeight,
        )
    }
    SelectionContainer {
        // Each pinch event multiplies the current factor, then clamps it. For example, 2.5 × 1.5 =
        // 3.75 is clamped to 3, and 1.2 × 0.5 = 0.6 is clamped to 1.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .documentPinch(onPinch = { scale, _ ->
                    zoomSteps = (zoomSteps * scale).coerceIn(1f, 3f)
                }),
            contentPadding = PaddingValues(18.dp),
        ) {
            items(blocks) { block -> Text(block, style = body) }
        }
    }
}

// PDF не рендерится целиком: каждая видимая страница рендерится отдельно,
// чтобы длинный документ не держался в памяти целиком.
@Composable internal fun PdfPages(file: File?, pages: Int) {
    // Zoom, horizontal offset and anchor are keyed by file, so a new document starts unzoomed. The
    // vertical list state is not keyed by file.
    var zoom by remember(file) { mutableFloatStateOf(1f) }
    var horizontalScroll by remember(file) { mutableFloatStateOf(0f) }
    val verticalScroll = rememberLazyListState()
    // Written by onTap and read by onPinch. While it is null, pinch events are ignored and the
    // zoom does not change.
    val pinchAnchor = remember(file) { mutableStateOf<PdfPinchAnchor?>(null) }
    val pageInset = 12.dp
    Column(Modifier.fillMaxSize()) {
        Text("Страниц: $pages",
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            style = MaterialTheme.typography.labelLarge)
        BoxWithConstraints(
            // Высота получается от weight, ширина от родительского layout.
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()) {
            // Page width at zoom 1, fitting the viewport minus both side insets. The 1dp floor
            // keeps the width positive when the viewport is narrower than the insets.
            val pageWidth = (maxWidth - (pageInset * 2)).coerceAtLeast(1.dp)
            val density = LocalDensity.current
            val insetPx = with(density) { pageInset.roundToPx() }
            val pageWidthPx = with(density) { pageWidth.toPx() }
            // The extra width that zoom adds is the horizontal scroll range. For example, a 360px
            // page at zoom 2 gives 360px of range, and zoom 1 gives 0.
            val maxHorizontal = pageWidthPx * (zoom - 1f)
            // The stored offset is clamped first because a smaller zoom may have shrunk the range.
            // The return value is the amount consumed: previous 100 and delta 30 give 70, so 30 is
            // consumed.
            val horizontalState = rememberScrollableState { delta ->
                val previous = horizontalScroll.coerceIn(0f, maxHorizontal)
                horizontalScroll = (previous - delta).coerceIn(0f, maxHorizontal)
                previous - horizontalScroll
            }
            // A tap is converted to list content coordinates, and the nearest visible page is
            // chosen. The distance is 0 inside a page, otherwise it is the gap to that page's
            // nearer edge.
            val documentPinch = Modifier.fillMaxSize().documentPinch(
                onTap = { point ->
                    val visibleTop = verticalScroll.layoutInfo.viewportStartOffset
                    val contentY = point.y + visibleTop
                    val nearest = verticalScroll.layoutInfo.visibleItemsInfo.minByOrNull { item ->
                        val clamped = contentY.coerceIn(
                            item.offset.toFloat(), (item.offset + item.size).toFloat())
                        abs(contentY - clamped)
                    }
                    pinchAnchor.value = if (nearest != null) {
                        // The anchor stores the tapped point relative to the page's top-left at
                        // the current zoom. The x value adds the horizontal scroll and removes the
                        // left inset.
                        PdfPinchAnchor(
                            pageIndex = nearest.index,
                            zoom = zoom,
                            pageOffset = Offset(
                                x = horizontalScroll + point.x - insetPx,
                                y = contentY - nearest.offset,
                            ),
                        )
                    } else null
                },
                onPinch = pinch@{ scale, centroid ->
                    val anchor = pinchAnchor.value ?: return@pinch
                    // The ratio is taken against the zoom saved in the anchor rather than the live
                    // zoom, so a stream of pinch events scales from one fixed point. For example,
                    // a 30px inset, anchor x 200 at zoom 1, next zoom 2 and centroid x 150 give a
                    // scroll of 30 + 400 − 150 = 280.
                    val nextZoom = (zoom * scale).coerceIn(1f, 3f)
                    val ratio = nextZoom / anchor.zoom
                    horizontalScroll = (insetPx + anchor.pageOffset.x * ratio - centroid.x)
                        .coerceIn(0f, pageWidthPx * (nextZoom - 1f))
                    // Puts the anchored page at an offset chosen so the anchor point lands under
                    // the centroid's y, using the same inset-plus-scaled-offset-minus-centroid
                    // formula as the horizontal case.
                    verticalScroll.requestScrollToItem(
                        index = anchor.pageIndex,
                        scrollOffset = (
                            insetPx + anchor.pageOffset.y * ratio - centroid.y
                        ).roundToInt(),
                    )
                    // Written last. Both scroll targets above already use nextZoom for their
                    // limits and scaling.
                    zoom = nextZoom
                },
            )
            // Pinch and tap handling sit outside the horizontal scroll, and horizontal scrolling
            // is active only while zoomed in.
            Box(
                documentPinch
                    .scrollable(
                        state = horizontalState,
                        orientation = Orientation.Horizontal,
                        enabled = zoom > 1f,
                    )
                    .layout { measurable, constraints ->
                        val maxScrollPx = maxHorizontal.roundToInt()
                        // The child gets a fixed width of viewport plus scroll range. With the
                        // viewport equal to the page width plus two insets, this equals the page
                        // width × zoom plus two insets, which is exactly the zoomed pages with
                        // their padding.
                        val expanded = constraints.copy(
                            minWidth = constraints.maxWidth + maxScrollPx,
                            maxWidth = constraints.maxWidth + maxScrollPx,
                        )
                        val placeable = measurable.measure(expanded)
                        // Only the viewport width is reported. The child is shifted left by the
                        // scroll offset, and clipToBounds on the parent hides the overflow.
                        layout(constraints.maxWidth, placeable.height) {
                            val visibleStart = horizontalScroll.roundToInt()
                                .coerceIn(0, maxScrollPx)
                            placeable.place(-visibleStart, 0)
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Only this list scrolls vertically. Horizontal movement comes from shifting the
                // whole list in the layout above.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = verticalScroll,
                    contentPadding = PaddingValues(pageInset),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Высота не нужна заранее: каждый рендер получает собственное соотношение сторон.
                    items(pages) { index ->
                        PdfPage(file, index, pageWidth * zoom)
                    }
                }
            }
        }
    }
}

/**
 * pointerInput(Unit) keeps a single gesture loop for the modifier's lifetime. rememberUpdatedState
 * lets that loop call the newest lambdas, which capture the current zoom and scroll values.
 */
@Composable private fun Modifier.documentPinch(
    onTap: (Offset) -> Unit = {},
    onPinch: (scale: Float, centroid: Offset) -> Unit,
): Modifier {
    val latestTap = rememberUpdatedState(onTap)
    val latestPinch = rememberUpdatedState(onPinch)
    return pointerInput(Unit) {
        awaitEachGesture { awaitPinchGesture(latestTap, latestPinch) }
    }
}

/**
 * Renders one PDF page at the given display width, showing a placeholder until the bitmap is
 * ready.
 */
@Composable internal fun PdfPage(file: File?, index: Int, width: Dp) {
    // Keyed by file and page index, so a recycled list slot for another page does not inherit an
    // earlier failure.
    val failed = remember(file, index) { mutableStateOf(false) }
    // Each page reopens the file and renders on the IO dispatcher. Any exception becomes null,
    // which is recorded as a failure.
    val bitmap = produceState<Bitmap?>(null, file, index) {
        value = withContext(Dispatchers.IO) { file?.let { runCatching { renderPdfPage(it, index) }.getOrNull() } }
        failed.value = value == null
    }
    // Пока страница не отрисована, заполнитель держит примерную пропорцию страницы.
    bitmap.value?.let {
        // The image keeps the rendered bitmap's own proportions, so pages of different sizes line
        // up at the same width.
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Страница ${index + 1}",
            modifier = Modifier
                .width(width)
                .aspectRatio(it.width.toFloat() / it.height.toFloat()),
        )
    } ?: Surface(
        modifier = Modifier
            .width(width)
            .aspectRatio(0.71f),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // The spinner shows while rendering is pending. After a failure it is replaced by the
        // unavailable message.
        Box(contentAlignment = Alignment.Center) {
            if (failed.value) DocumentStatus("Страница ${index + 1} недоступна")
            else CircularProgressIndicator()
        }
    }
}

/**
 * Any exception, including a failed require, an unreadable file or a malformed archive, yields
 * Unavailable rather than propagating. A PDF with zero pages is also treated as unavailable.
 */
internal fun readDocument(file: File) = runCatching {
    when (ChatDocumentFormat.from(file.extension)) {
        ChatDocumentFormat.PDF -> withPdf(file) { renderer ->
            DocumentContent.Pdf(renderer.pageCount.also {
                require(it > 0)
            })
        }

        // readText loads the whole file as UTF-8 before it is split into blocks.
        ChatDocumentFormat.TXT -> DocumentContent.TextFile(documentBlocks(file.readText()))

        ChatDocumentFormat.DOCX -> DocumentContent.TextFile(documentBlocks(readDocxText(file)))

        null -> DocumentContent.Unavailable
    }
}.getOrDefault(DocumentContent.Unavailable)

// PdfRenderer сам закрывает дескриптор; вручную он закрывается, только если рендерер не создан.
private inline fun <T> withPdf(
    file: File,
    read: (PdfRenderer) -> T,
): T {
    // Read-only descriptor. It is closed by hand only when the PdfRenderer constructor throws,
    // then the exception is rethrown.
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    val renderer = try {
        PdfRenderer(descriptor)
    } catch (e: Exception) {
        descriptor.close()
        throw e
    }
    // use closes the renderer even when the read lambda throws.
    return renderer.use(read)
}

/**
 * The longer side is scaled to 1600px, with the scale capped at 3. For example, a 612×792 page
 * gives a factor of about 2.02 and a 1236×1600 bitmap. A 200×300 page gives a factor of 5.33,
 * capped to 3, and a 600×900 bitmap.
 */
internal fun renderPdfPage(file: File, index: Int): Bitmap = withPdf(file) { renderer ->
    renderer.openPage(index).use { page ->
        val density = (1600f / max(page.width, page.height)).coerceAtMost(3f)
        val width = (page.width * density).roundToInt().coerceAtLeast(1)
        val height = (page.height * density).roundToInt().coerceAtLeast(1)
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // A new ARGB bitmap starts transparent, so pages without their own background are
            // filled white first.
            eraseColor(Color.WHITE)
            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }
}

// TXT делится на блоки до 4000 символов, по возможности по последнему переносу строки,
// который стоит не ближе 1000 символов от начала блока.
// Суррогатная пара UTF-16 не разрывается, если подходящего переноса нет.
private fun documentBlocks(text: String): List<String> {
    val result = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        // The last block takes whatever remains. Only earlier blocks need a split point.
        val hardLimit = minOf(start + 4_000, text.length)
        var end = hardLimit
        if (hardLimit < text.length) {
            // Searches backward from the 4000-character limit. A newline closer than 1000
            // characters to the block start is rejected, so blocks split at a newline are never
            // tiny. For example, a newline at 3500 gives block 0..3500, and the next block starts
            // at 3501 because the newline itself is dropped.
            val lineBreak = text.lastIndexOf('\n', hardLimit - 1)
                .takeIf { it >= start + 1_000 }
            if (lineBreak != null) {
                result += text.substring(start, lineBreak)
                start = lineBreak + 1
                continue
            }
            // Backs off one character so a high surrogate is not separated from its low surrogate
            // in the next block.
            if (text[hardLimit - 1].isHighSurrogate()) end--
        }
        result += text.substring(start, end)
        start = end
    }
    return result
}

// DOCX-ядро:
// - DOCTYPE в word/document.xml не обрабатывается и считается недопустимым.
// - Обрабатывается только основной document.xml, поэтому media/relationships/custom XML не читаются.
// - Входной XML ограничен 16 МиБ, а реально разархивированный поток получает тот же лимит.
private fun readDocxText(file: File): String = ZipFile(file).use { zip ->
    val entry = requireNotNull(zip.getEntry("word/document.xml"))
    // Заголовочный размер задаёт только верхнюю границу; фактическое чтение всё равно считает байты.
    require(entry.size in 1L..16L * 1024 * 1024)
    // The entry is copied fully into memory. The running size check applies to the bytes actually
    // decompressed.
    val xml = zip.getInputStream(entry).use { stream ->
        val output = ByteArrayOutputStream()
        // Фактический размер проверяется при чтении, так как ZipEntry.size может быть неверным.
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // Checked before writing, so the buffer never grows past the 16 MiB cap.
            require(output.size() + read <= 16L * 1024 * 1024)
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    // Namespace awareness lets the checks below match WordprocessingML elements by namespace, not
    // just by local name.
    val factory = XmlPullParserFactory.newInstance().apply {
        isNamespaceAware = true
    }
    val parser = factory.newPullParser()
    // DOCTYPE processing is turned off, and the loop also rejects any DOCDECL token it sees.
    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
    parser.setInput(ByteArrayInputStream(xml), null)
    val builder = StringBuilder()
    // 0 means outside the body, so text before or after the body element is ignored.
    var bodyDepth = 0
    var inTabStops = false
    // nextToken is used instead of next, so DOCDECL tokens are reported and can be rejected.
    while (parser.eventType != XmlPullParser.END_DOCUMENT) {
        require(parser.eventType != XmlPullParser.DOCDECL)
        // Both the transitional and the strict WordprocessingML namespaces are accepted.
        val isTransitionalWordProcessingML =
            parser.namespace == "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        val isStrictWordProcessingML =
            parser.namespace == "http://purl.oclc.org/ooxml/wordprocessingml/main"
        val isWordProcessingML = isTransitionalWordProcessingML || isStrictWordProcessingML
        when {
            isWordProcessingML && parser.eventType == XmlPullParser.START_TAG -> when (parser.name) {
                "body" -> {
                    bodyDepth = parser.depth
                }

                "t" -> if (bodyDepth > 0) builder.append(parser.nextText())

                "tabs" -> inTabStops = true

                "tab" -> if (bodyDepth > 0 && !inTabStops) builder.append('\t')

                "br", "cr" -> if (bodyDepth > 0) builder.append('\n')
            }

            // Each paragraph end adds a newline. The body depth resets only on the closing tag at
            // the body's own depth.
            isWordProcessingML && parser.eventType == XmlPullParser.END_TAG && bodyDepth > 0 -> {
                if (parser.name == "p") builder.append('\n')
                if (parser.name == "tabs") inTabStops = false
                if (parser.name == "body" && parser.depth == bodyDepth) bodyDepth = 0
            }
        }
        parser.nextToken()
    }
    // trimEnd removes the newline added after the last paragraph, along with any other trailing
    // whitespace.
    builder.toString().trimEnd()
}

/**
 * Content drawn above allowDownToY (pixels from the top) fades out toward the top edge; at 0 the
 * content shows unchanged.
 */
internal fun Modifier.fadeHeaderContent(allowDownToY: Float): Modifier =
    if (allowDownToY <= 0f) this
    else graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
        // The gradient goes from transparent at the top to opaque at allowDownToY. DstIn
        // multiplies the content's alpha by it, so content fades toward the top edge. Offscreen
        // compositing limits the blend to this layer, and content below the rectangle is
        // unchanged.
        drawContent()
        drawRect(
            Brush.verticalGradient(
                listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.Black),
                endY = allowDownToY,
            ),
            size = Size(size.width, allowDownToY),
            blendMode = BlendMode.DstIn,
        )
    }

/** Top bar of a full-screen overlay: close, the title and one action, tinted as an error after it failed. */
@Composable
internal fun ChatOverlaySheetHeader(
    title: String,
    actionContentDescription: String,
    activeActionColor: androidx.compose.ui.graphics.Color,
    primaryActionEnabled: Boolean,
    actionError: Boolean,
    onClose: () -> Unit,
    onAction: () -> Unit,
) {
    // The weighted title takes the leftover width, which pushes the action button to the end. Long
    // titles are cut after two lines.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClose) { Icon(Icons.Rounded.Close, "Закрыть") }
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Disabled when there is no file to open.
        IconButton(onAction, enabled = primaryActionEnabled) {
            Icon(
                Icons.AutoMirrored.Rounded.OpenInNew,
                actionContentDescription,
                tint = if (actionError) MaterialTheme.colorScheme.error else activeActionColor,
            )
        }
    }
}

/**
 * Offers the file to other apps through the FileProvider with a read grant. Returns false when it
 * cannot be shared or no app takes it; the reason, or failText, is then shown as a toast.
 */
internal fun openChatFile(context: Context, file: File, error: String, failText: String): Boolean {
    // getUriForFile throws when the authority or path is not configured for a FileProvider.
    // startActivity throws when nothing can handle the intent. runCatching turns both into a false
    // result.
    val opened = runCatching {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        // An unrecognised extension falls back to the generic binary MIME type.
        val type = ChatDocumentFormat.from(file.extension)?.mime ?: "application/octet-stream"
        context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Открыть документ"))
    }.isSuccess
    // Shows the caller's error text, or failText when that text is blank.
    if (!opened) Toast.makeText(context, error.ifBlank { failText }, Toast.LENGTH_SHORT).show()
    return opened
}
