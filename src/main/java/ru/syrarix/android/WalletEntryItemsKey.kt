/*
 * Turns an item-based key function into an index lookup, computing key(items[index]).
 */
package ru.syrarix.android

internal class WalletEntryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
): (Int) -> Any? {
    override fun invoke(index:Int): Any? = key(items[index])
}
