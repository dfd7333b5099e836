/*
 * Lazy-list item that wraps the wallet settings entries in a SettingsGroup container.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WalletScreenSettingsGroup(model: NativeModel) {
    SettingsGroup { WalletScreenSettingsContent(model) }
}
