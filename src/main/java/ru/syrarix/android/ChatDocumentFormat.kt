/*
 * Maps each of three chat document formats to its file extension and MIME type.
 */
package ru.syrarix.android

enum class ChatDocumentFormat(val extension: String, val mime: String) {
    PDF("pdf", "application/pdf"),
    TXT("txt", "text/plain"),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

    companion object {
        /**
         * Exact, case-sensitive lookup that returns null for any other extension, such as "PDF".
         */
        fun from(extension: String): ChatDocumentFormat? = entries.firstOrNull { it.extension == extension }
    }
}
