/*
 * Wraps the about-store content in a ProfileCard as one lazy grid item. It forwards the
 * description, address, store and both state holders unchanged, and the card's column scope
 * becomes the receiver passed to the content.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BusinessScreenProfileCardItem(
    private val description: String?,
    private val showDescription: MutableState<Boolean>,
    private val truncated: MutableState<Boolean>,
    private val address: String?,
    private val store: JSONObject,
) {
@Composable
operator fun invoke(scope: LazyGridItemScope) {
                ProfileCard {
                    BusinessScreenProfileCardContent(description = description, showDescription = showDescription, truncated = truncated, address = address, store = store).invoke(this)
                }
        }
}
