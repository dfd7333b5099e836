/*
 * Lays out the action buttons of a seller showcase header inside a Row. The owner gets
 * edit-profile and achievements buttons, while visitors get an optional message button and a
 * follow toggle; map and share buttons come after for both. No dialog is drawn here: buttons only
 * set the passed MutableState flags, and the caller reacts to them.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import org.json.JSONObject

@Composable
internal fun RowScope.ShowcaseActionRow(
    ownProfile: Boolean,
    enabled: Boolean,
    model: NativeModel,
    chatListing: JSONObject?,
    messageState: MutableState<Boolean>,
    following: Boolean,
    confirmUnfollowState: MutableState<Boolean>,
    target: Destination,
    map: JSONObject?,
    showMapState: MutableState<Boolean>,
    name: String,
    context: Context,
    shareErrorState: MutableState<Boolean>,
) {
    if (ownProfile) {
        ShowcaseActionButton(
            "Редактировать профиль",
            rememberVectorPainter(Icons.Outlined.Edit),
            enabled,
            false,
            { model.navigate(Destination("workspace", "profile")) },
        )
        ShowcaseActionButton(
            "Мои достижения",
            painterResource(R.drawable.ic_profile_trophy),
            enabled,
            false,
            { model.navigate(Destination("workspace", "achievements")) },
        )
    } else {
        // Shown only when chatListing is non-null; the click opens the message flag only when
        // requireLogin returns true.
        if (chatListing != null) {
            ShowcaseActionButton(
                "Написать",
                painterResource(R.drawable.ic_chat),
                enabled,
                true,
                { if (model.requireLogin()) messageState.value = true },
            )
        }
        // Tapping while following asks for confirmation through confirmUnfollowState instead of
        // unfollowing at once, while tapping when not following calls followSeller directly with
        // target.id, 0 and true.
        ShowcaseActionButton(
            if (following) "Вы подписаны" else "Подписаться",
            painterResource(if (following) R.drawable.ic_person_check else R.drawable.ic_person_add),
            enabled,
            following,
            { if (following) confirmUnfollowState.value = true else model.followSeller(target.id, 0, true) },
        )
    }
    if (map != null) ShowcaseActionButton(
        "На карте",
        rememberVectorPainter(Icons.Outlined.LocationOn),
        enabled,
        false,
        { showMapState.value = true },
    )
    ShowcaseActionButton(
        "Поделиться профилем",
        rememberVectorPainter(Icons.Outlined.Share),
        enabled,
        false,
        {
            // Sends the seller name and a profile link built from target.id as plain text through
            // the system chooser.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, name + "\nhttps://marketplace.example/seller.php?id=" + target.id)
            }
            // Starting the chooser can throw when no activity can handle it or a permission check
            // fails; both cases set shareErrorState, and a success clears it so an earlier error
            // stops showing.
            try {
                context.startActivity(Intent.createChooser(send, "Поделиться профилем"))
                shareErrorState.value = false
            } catch (e: ActivityNotFoundException) {
                shareErrorState.value = true
            } catch (e: SecurityException) {
                shareErrorState.value = true
            }
        },
    )
}
