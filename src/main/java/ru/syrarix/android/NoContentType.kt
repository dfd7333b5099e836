package ru.syrarix.android

import kotlin.jvm.internal.Lambda

/** Default content type of the seller-grid items: none. */
internal object NoContentType : Lambda<Any?>(1),
    Function1<Any?, Any?> {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
