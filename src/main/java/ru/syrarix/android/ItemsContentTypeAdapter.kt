/*
 * The index-based form of a per-item content-type function. An out-of-range index throws from the
 * list lookup.
 */
package ru.syrarix.android

class ItemsContentTypeAdapter<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
