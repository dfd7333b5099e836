/*
 * Adapts a per-item content-type function into an index lookup that resolves each index against
 * the captured list.
 */
package ru.syrarix.android

@Suppress("UNCHECKED_CAST")
class ViewedListingContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
