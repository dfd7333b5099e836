/*
 * Returns the key that the given function computes for the item at a list index.
 */
package ru.syrarix.android

import org.json.JSONObject

class WorkspaceScreenItems6(private val key: (JSONObject) -> Any?,private val items: List<JSONObject>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
