package ru.syrarix.android

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the document off the main thread.
internal suspend fun loadDocument(file: File): DocumentContent = withContext(Dispatchers.IO) {
  // Any exception from readDocument propagates to the caller of loadDocument.
  readDocument(file)
}
