/*
 * Adapts a per-listing content-type function to the index-based form that lazy lists expect.
 */
package ru.syrarix.android

import org.json.JSONObject

class FavoritesListingContentType(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
