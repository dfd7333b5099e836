/*
 * Returns null as the content type for every item, whatever the item contains.
 */
package ru.syrarix.android

import org.json.JSONObject

internal object WorkspaceNullContentType : (JSONObject) -> Nothing? {
    override fun invoke(item: JSONObject): Nothing? = null
}
