/*
 * Draws a full-screen document viewer: a header with a back button and the name, a body picked
 * from the loaded content, and, when a file is given, a button that offers the file to other apps.
 * The body is a spinner or the error while content is null, a fixed message for Unavailable, else
 * PDF pages or text blocks. The button stores whether its last attempt threw in openError, which
 * the line above it reads.
 */
package ru.syrarix.android

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/**
 * error is read only while content is null, so once content arrives a non-blank error is no longer
 * shown.
 */
@Composable
private fun DocumentViewer(
  file: File?,
  content: State<DocumentContent?>,
  error: String,
  name: String,
  onClose: () -> Unit,
  openError: MutableState<Boolean>,
  context: Context
  ) {
  Column(
    modifier = Modifier.fillMaxSize().systemBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(end = 16.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      IconButton(onClose) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
      }
      Text(
        name,
        style = MaterialTheme.typography.titleMedium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
      )
    }
    HorizontalDivider()
    // weight(1f) gives the body all the height the header and bottom button leave, keeping the
    // button at the screen bottom.
    Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
      // A Pdf result needs a non-null file, since requireNotNull throws otherwise; key(file)
      // recreates the text view and its remembered state when the file changes.
      when (val document = content.value) {
        null -> {
          if (error.isBlank()) CircularProgressIndicator(Modifier.align(Alignment.Center))
          else DocumentStatus(error, Modifier.align(Alignment.Center))
        }
        DocumentContent.Unavailable ->
          DocumentStatus("Не удалось прочитать документ.", Modifier.align(Alignment.Center))
        is DocumentContent.Pdf -> PdfPages(requireNotNull(file), document.pages)
        is DocumentContent.TextFile -> key(file) { DocumentText(document.blocks) }
      }
    }
    if (file != null) {
      HorizontalDivider()
      if (openError.value) {
        Text("Не удалось открыть документ в другом приложении.",
          Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
          color = MaterialTheme.colorScheme.error)
      }
      TextButton({
        // The error line is shown only while the last attempt failed.
        openError.value = runCatching {
          // getUriForFile throws if no provider with this authority covers the file; runCatching
          // turns that into openError = true.
          val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
          val format = ChatDocumentFormat.from(file.extension)
          // A null format falls back to the generic binary type.
          val type = format?.mime ?: "application/octet-stream"
          // The read grant lets the chosen app open the content URI.
          context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "Открыть документ"))
        }.isFailure
      }, Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Text("Открыть другим приложением")
      }
    }
  }
}
