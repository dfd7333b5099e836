/*
 * Returns the content type that contentType computes for the item at the given list index.
 */
package ru.syrarix.android

import org.json.JSONObject

class WorkspaceContentTypeAt(private val contentType: (JSONObject) -> Any?,private val items: List<JSONObject>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
