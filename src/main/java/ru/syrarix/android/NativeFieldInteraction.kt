/*
 * Adapts a no-argument action into a Boolean callback that ignores its argument.
 */
package ru.syrarix.android

internal class NativeFieldInteraction(private val choose: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { choose() }
}
