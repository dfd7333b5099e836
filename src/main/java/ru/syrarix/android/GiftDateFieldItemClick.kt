package ru.syrarix.android

import androidx.compose.runtime.MutableState

/**
 * One per dropdown item; id reaches onChoose unchanged.
 */
internal class GiftDateFieldItemClick(
    private val onChoose: (String) -> Unit,
    private val id: String,
    private val open: MutableState<Boolean>,
) {
    operator fun invoke() {
        onChoose(id)
        // Close the dropdown after a value is chosen
        open.value = false
    }
}
