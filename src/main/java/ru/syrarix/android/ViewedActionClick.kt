/*
 * Click handler that passes the viewed listing's action to the model.
 */
package ru.syrarix.android

internal class ViewedActionClick(
    private val model: NativeModel,
    private val viewed: ViewedListing,
) : () -> Unit {
    override fun invoke() {
        model.action(viewed.action)
    }
}
