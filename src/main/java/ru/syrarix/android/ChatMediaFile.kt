/*
 * Wraps a media file that is deleted on discard unless marked retained.
 */
package ru.syrarix.android

import java.io.File

data class ChatMediaFile(val file: File, val retained: Boolean) {
    fun discardTemporary() {
        if (!retained) file.delete()
    }
}
