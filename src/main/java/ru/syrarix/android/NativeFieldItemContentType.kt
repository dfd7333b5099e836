/*
 * Resolves the item at an index, which must be an Int, and returns its content type.
 */
package ru.syrarix.android

class NativeFieldItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[index as Int])
}
