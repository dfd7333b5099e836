/*
 * Maps a list index to a non-null key computed from the item stored there.
 */
package ru.syrarix.android

import org.json.JSONObject

internal class WorkspaceFieldKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
