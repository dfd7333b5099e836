/*
 * Wraps the case JSON in a settings group whose body CaseGroupBody draws from the same object.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class AccountCasesItemContent(
    private val content: JSONObject,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = SettingsGroup { CaseGroupBody(content) }
}
