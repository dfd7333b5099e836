/*
 * A lazy-list item with one button that asks the caller's onOpen callback to navigate to the
 * destination named vin.library.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WalletEntryLibraryButtonItem(onOpen: (Destination) -> Unit) {
    Button({ onOpen(Destination("vin.library")) }) { Text("К моим файлам") }
}
