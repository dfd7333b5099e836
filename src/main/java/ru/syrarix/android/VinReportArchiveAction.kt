/*
 * Toggles one report's archive state by asking the model for the opposite of archived.
 */
package ru.syrarix.android

internal class VinReportArchiveAction(
    private val model: NativeModel,
    private val id: String,
    private val archived: Boolean,
) : () -> Unit {
    override fun invoke() {
        model.setVinReportArchived(id, !archived)
    }
}
