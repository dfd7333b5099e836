/*
 * Resolves the item at an index, which must be an Int, and returns its key.
 */
package ru.syrarix.android

class NativeFieldItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[index as Int])
}
