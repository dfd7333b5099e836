/*
 * A key function that returns null for any input.
 */
package ru.syrarix.android

object FavoritesListingKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
