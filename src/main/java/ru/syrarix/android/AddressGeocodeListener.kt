/*
 * Adapts Geocoder's asynchronous callback to a suspended coroutine by resuming the wrapped
 * continuation with the found addresses. An error also resumes it successfully, with an empty
 * list, so the awaiting code never receives an exception.
 */
package ru.syrarix.android

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.CancellableContinuation

class AddressGeocodeListener(continuation: CancellableContinuation<List<Address>>) : Geocoder.GeocodeListener {
    private val continuation = continuation

    override fun onGeocode(addresses: MutableList<Address>) {
        continuation.resumeWith(Result.success<MutableList<Address>>(addresses))
    }

    // A geocoding error is reported as an empty result
    override fun onError(errorMessage: String?) {
        continuation.resumeWith(Result.success(emptyList()))
    }
}
