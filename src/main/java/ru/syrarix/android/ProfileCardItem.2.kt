/*
 * Adapts the seller profile card into a lazy grid item. It takes the same seventeen values as
 * ProfileCardContent, wraps them in ProfileCard, and runs the content with the scope that
 * ProfileCard provides.
 */
package ru.syrarix.android

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProfileCardItem(private val seller: JSONObject, private val name: String?, private val profile: JSONObject, private val tab: String?, private val model: NativeModel, private val target: Destination, private val savedQuery: String?, private val ownProfile: Boolean, private val enabled: Boolean, private val chatListing: JSONObject?, private val messageState: MutableState<Boolean>, private val following: Boolean, private val confirmUnfollowState: MutableState<Boolean>, private val map: JSONObject?, private val showMapState: MutableState<Boolean>, private val context: Context, private val shareErrorState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ProfileCard {
            // A fresh ProfileCardContent is built on each composition. It holds only vals, so any
            // state that must survive lives in the MutableState arguments.
            ProfileCardContent(seller, name, profile, tab, model, target, savedQuery, ownProfile, enabled, chatListing, messageState, following, confirmUnfollowState, map, showMapState, context, shareErrorState)(this)
        }
    }
}
