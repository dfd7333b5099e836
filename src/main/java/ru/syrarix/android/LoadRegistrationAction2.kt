/*
 * Wraps model.loadRegistration as a no-argument function object for use as a callback.
 */
package ru.syrarix.android

private class LoadRegistrationAction2(
    private val model: AccountModel,
) : () -> Unit {
    override fun invoke() = model.loadRegistration()
}
