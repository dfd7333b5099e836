/*
 * Wraps model.restart as a no-argument function object for use as a callback.
 */
package ru.syrarix.android

private class RestartAction2(
    private val model: AccountModel,
) : () -> Unit {
    override fun invoke() = model.restart()
}
