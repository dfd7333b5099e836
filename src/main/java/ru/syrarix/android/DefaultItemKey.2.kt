/*
 * A shared key function that returns null for every item.
 */
package ru.syrarix.android

private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
