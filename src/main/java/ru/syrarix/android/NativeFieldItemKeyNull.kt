/*
 * Key function that returns null for any input value.
 */
package ru.syrarix.android

object NativeFieldItemKeyNull : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
