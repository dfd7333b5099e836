/*
 * Shows a phone-call confirmation card as a lazy-list row.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * The card is enabled only while the model is neither working nor loading.
 */
internal class PhoneConfirmationItem(private val phoneCall: JSONObject, private val model: NativeModel) {
    @Composable
    fun LazyItemScope.Item() = PhoneConfirmationCard(phoneCall, !model.working && !model.loading)
}
