/*
 * A click handler that switches the seller profile filter to key unless that tab is already
 * active. savedQuery must be non-null when it fires.
 */
package ru.syrarix.android

internal class TabFilterAction(private val tab: String?, private val key: String, private val savedQuery: String?, private val model: NativeModel, private val target: Destination) : () -> Unit {
    override fun invoke() {
        if (tab != key) {
            filter(model, target, key, savedQuery!!)
        }
    }
}
