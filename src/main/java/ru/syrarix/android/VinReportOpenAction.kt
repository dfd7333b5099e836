package ru.syrarix.android

/**
 * Click handler that asks the model to open the report with this id.
 */
internal class VinReportOpenAction(
    private val model: NativeModel,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        model.openVinReport(id)
    }
}
