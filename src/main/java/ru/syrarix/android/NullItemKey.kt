/*
 * A key function that returns null for whatever item it receives.
 */
package ru.syrarix.android

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
