/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed item list.
 */
package ru.syrarix.android

import kotlin.jvm.internal.Lambda

internal class ContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override operator
    fun invoke(index: Int): Any? = contentType(items.get(index))
}
