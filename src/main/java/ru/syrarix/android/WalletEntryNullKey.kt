/*
 * A key function that ignores its item and always returns null.
 */
package ru.syrarix.android

internal object WalletEntryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
