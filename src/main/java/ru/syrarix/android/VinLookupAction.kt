/*
 * A no-argument callback that opens the VIN preview, clears any form error, then asks the model to
 * look up the listing VIN.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState

internal class VinLookupAction(
    private val model: NativeModel,
    private val showVinPreview: MutableState<Boolean>,
    private val formError: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showVinPreview.value = true
        formError.value = ""
        model.lookupListingVin()
    }
}
