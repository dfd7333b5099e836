/*
 * Adapts a per-listing key function to the index-based key lambda of a lazy list.
 */
package ru.syrarix.android

import org.json.JSONObject

class FavoritesListingKey(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
