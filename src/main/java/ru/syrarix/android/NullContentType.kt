/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.syrarix.android

object NullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
