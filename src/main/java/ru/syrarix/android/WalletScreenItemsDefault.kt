/*
 * Function object that maps any argument, including null, to null.
 */
package ru.syrarix.android

object WalletScreenItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
