/*
 * Returns the content type, possibly null, of the JSON item at a given list index.
 */
package ru.syrarix.android

import org.json.JSONObject

internal class WorkspaceFieldContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
