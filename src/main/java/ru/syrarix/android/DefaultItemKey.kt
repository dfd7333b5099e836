/*
 * Supplies a key function that returns null for every item.
 */
package ru.syrarix.android

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
