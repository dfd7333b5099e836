/*
 * Turns an item-based content-type function into an index lookup over items; an index outside the
 * list throws.
 */
package ru.syrarix.android

internal class WalletEntryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(index:Int): Any? = contentType(items[index])
}
