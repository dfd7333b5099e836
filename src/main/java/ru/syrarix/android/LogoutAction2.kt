/*
 * Wraps model.logout as a no-argument function object for use as a callback.
 */
package ru.syrarix.android

private class LogoutAction2(
    private val model: AccountModel,
) : () -> Unit {
    override fun invoke() = model.logout()
}
