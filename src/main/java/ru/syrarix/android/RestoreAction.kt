/*
 * Wraps model.restore as a no-argument function object for use as a callback.
 */
package ru.syrarix.android

private class RestoreAction(
    private val model: AccountModel,
) : () -> Unit {
    override fun invoke() = model.restore()
}
