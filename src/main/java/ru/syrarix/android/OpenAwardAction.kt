/*
 * Callback that records its award as the currently opened one.
 */
package ru.syrarix.android

import androidx.compose.runtime.MutableState

internal class OpenAwardAction(
    private val award: Award,
    private val opened: MutableState<Award?>,
) : () -> Unit {
    override fun invoke() {
        opened.value = award
    }
}
