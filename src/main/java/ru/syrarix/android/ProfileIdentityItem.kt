/*
 * Renders the profile header as a lazy-list item by passing name, avatar and the edit link's open
 * action to ProfileIdentity and filling its row with the metrics content.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class ProfileIdentityItem(
    private val name: String,
    private val avatar: String,
    private val edit: ProfileLink,
    private val summary: JSONObject?,
    private val following: ProfileLink,
    private val followers: ProfileLink,
    private val rating: JSONObject?,
    private val reviews: ProfileLink?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProfileIdentity(name, avatar, edit.onOpen) {
            // A new row-content object is built on each recomposition and invoked with the
            // RowScope receiver that ProfileIdentity supplies.
            ProfileIdentityRowContent(summary, following, followers, rating, reviews)(this)
        }
    }
}
