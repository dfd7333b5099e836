/*
 * Turns a per-item key function into one that takes a position in the list.
 */
package ru.syrarix.android

import kotlin.jvm.internal.Lambda

internal class KeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>) : Lambda<Any>(1),
    Function1<Int, Any> {
    override operator
    fun invoke(index: Int): Any = key(items.get(index))
}
