/*
 * A no-argument callback that hides the VIN preview, tells the model to dismiss the listing VIN,
 * then marks the vehicle details as opened.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState

internal class VinPreviewDismissAction(
    private val model: NativeModel,
    private val showVinPreview: MutableState<Boolean>,
    private val vehicleDetailsOpened: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showVinPreview.value = false
        model.dismissListingVin()
        vehicleDetailsOpened.value = true
    }
}
