/*
 * Download state for one update version, built from optional progress, file and error.
 */
package ru.syrarix.android

import java.io.File

data class UpdateDownload(
    val version: Int,
    val percent: Int? = null,
    val apk: File? = null,
    val error: String? = null,
) {
    /**
     * True until either apk or error is set, whatever percent holds.
     */
    val downloading: Boolean get() = apk == null && error == null
}
