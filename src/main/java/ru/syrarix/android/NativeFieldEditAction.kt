/*
 * Sets the field's key to the id with the reload flag, then closes the picker; key and id must be
 * non-null.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState

internal class NativeFieldEditAction(private val model: NativeModel, private val key: String?, private val id: String?, private val reload: Boolean, private val opened: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { model.edit(key!!, id!!, reload); opened.value = false }
}
