/*
 * Adapts a per-filter content-type function to an index-based lambda over the filter list.
 */
package ru.syrarix.android

class FavoritesRowContentType(
    private val contentType: (FavoriteFilter) -> Any?,
    private val items: List<FavoriteFilter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
