/*
 * Holds one screen's JSON content, its page number and receipt time.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class ScreenSnapshot(val content: JSONObject, val page: Int, val receivedAt: Long)
