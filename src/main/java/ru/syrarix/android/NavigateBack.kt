/*
 * Function object that steps the page back through WebView history, or calls onClose when it
 * cannot go back.
 */
package ru.syrarix.android

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class NavigateBack(private val onClose: () -> Unit, private val page: MutableState<WebView?>) : () -> Unit {
  override fun invoke() = navigateBack(onClose, page)
}
