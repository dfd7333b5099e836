package ru.syrarix.android

// Resolves the key of the item at the given index.
class ItemKeyAt2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must lie within items, or List.get throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
