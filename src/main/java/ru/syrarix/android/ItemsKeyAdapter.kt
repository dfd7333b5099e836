/*
 * Turns a per-item key function into an index-based one. The index must be within items.
 */
package ru.syrarix.android

class ItemsKeyAdapter<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
