/*
 * Content loaded for a document: text blocks, a PDF page count, or unavailable.
 */
package ru.syrarix.android

internal sealed interface DocumentContent {
    data class TextFile(val blocks: List<String>) : DocumentContent

    data class Pdf(val pages: Int) : DocumentContent

    data object Unavailable : DocumentContent
}
