/*
 * Shows a logout text button that calls the account's logout and is disabled while the account
 * reports busy.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ProfileScreenItem5(
    account: AccountModel,
) {
    TextButton(
        onClick = account::logout,
        enabled = !account.busy,
    ) {
        Text(text = "Выйти")
    }
}
