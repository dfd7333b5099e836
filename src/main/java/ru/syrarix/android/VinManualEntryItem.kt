/*
 * Renders the manual VIN entry field as one lazy list item. The typed text, the error flag and the
 * accepted VIN all live in mutable states the caller owns, so the caller sees every change.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class VinManualEntryItem(
    private val model: NativeModel,
    private val focus: FocusManager,
    private val manualVin: MutableState<String?>,
    private val vinInput: MutableState<String>,
    private val vinError: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        VinManualEntry(
            vinInput = vinInput.value,
            isError = vinError.value,
            working = model.working,
            onVinChange = {
                vinInput.value = it.take(35)
                vinError.value = false
            },
            onSubmit = { confirmManualVin(focus, vinInput, vinError, manualVin) },
        )
    }

    /**
     * On submit, input that normalizedManualVin rejects (returns null) only sets the error flag.
     * Accepted input clears focus, becomes the manual VIN and empties the field.
     */
    private fun confirmManualVin(
        manager: FocusManager,
        input: MutableState<String>,
        error: MutableState<Boolean>,
        manual: MutableState<String?>,
    ) {
        val vin = normalizedManualVin(input.value)
        error.value = vin == null
        if (vin == null) return
        manager.clearFocus()
        manual.value = vin
        input.value = ""
    }
}
