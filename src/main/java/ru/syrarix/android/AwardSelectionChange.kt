/*
 * Adds or removes one award's code in a shared set of selected codes.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState

private class AwardSelectionChange(
    private val award: Award,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A new set replaces the state value; adding a present code or removing an absent one
        // leaves the contents unchanged.
        selected.value = if (checked) selected.value + award.code else selected.value - award.code
    }
}
