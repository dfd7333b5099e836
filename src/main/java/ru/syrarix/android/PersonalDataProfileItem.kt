/*
 * Lazy-list item that wraps the personal-data profile block in a ProfileCard. It holds the contact
 * and phone JSON, the avatar, the phone-verified flag and the avatarEditor state, and passes them
 * to PersonalDataProfileContent on each composition. The LazyItemScope argument is not used.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class PersonalDataProfileItem(
    private val contact: JSONObject,
    private val enabled: Boolean,
    private val model: NativeModel,
    private val avatar: String?,
    private val avatarEditor: MutableState<Boolean>,
    private val phoneNumber: String?,
    private val phone: JSONObject,
    private val phoneVerified: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        ProfileCard {
            PersonalDataProfileContent(contact, enabled, model, avatar, avatarEditor, phoneNumber, phone, phoneVerified)
        }
    }
}
