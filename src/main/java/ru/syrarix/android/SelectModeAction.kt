/*
 * A function object that forwards the chosen AccountMode to model.selectMode.
 */
package ru.syrarix.android

private class SelectModeAction(
    private val model: AccountModel,
) : (AccountMode) -> Unit {
    override fun invoke(mode: AccountMode) = model.selectMode(mode)
}
