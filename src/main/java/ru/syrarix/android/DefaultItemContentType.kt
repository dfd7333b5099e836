/*
 * Supplies a content type function that returns null for every item.
 */
package ru.syrarix.android

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
