/*
 * One draft save: the JSON payload and its list of photos.
 */
package ru.syrarix.android

import org.json.JSONObject

internal data class DraftSaveRequest(
    val payload: JSONObject,
    val photos: List<String>,
)
