/*
 * One shared instance maps every item to null, so items carry no explicit key.
 */
package ru.syrarix.android

// Key used for grid items when none is given
class ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ItemsNullKey()
    }
}
