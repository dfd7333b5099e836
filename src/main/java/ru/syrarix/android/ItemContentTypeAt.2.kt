package ru.syrarix.android

// Resolves the content type of the item at the given index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items, or List.get throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
