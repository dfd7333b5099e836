/*
 * Shows a verified phone summary card as a lazy-list row.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * The card's flag is true only when the content has at least one action row.
 */
private class VerifiedPhoneItem(private val phoneSummary: String, private val content: JSONObject) {
    @Composable
    fun LazyItemScope.Item() = VerifiedPhoneCard(phoneSummary, content.rows("actions").isNotEmpty())
}
