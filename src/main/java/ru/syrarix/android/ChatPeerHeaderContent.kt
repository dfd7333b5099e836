/*
 * Draws the top bar of a chat screen: a back button, the peer's avatar and name, a one-line
 * subtitle, and an overflow menu of chat actions. What it shows comes from the peer JSONObject,
 * the ChatIdentity and model.content. Actions leave in three ways: through the passed callbacks,
 * through model navigation and chatAction, or by writing to the caller's MutableState holders. The
 * caller owns menu, the dropdown's open flag, and confirm, a pending confirmation key, so each
 * menu item resets menu.value before it does its work. The back and overflow buttons are disabled
 * while model.working is true.
 */
package ru.syrarix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * A listingId above zero replaces the presence subtitle with a link to that listing. Deleting the
 * chat is never done here: it is handed off by setting confirm to "delete_chat".
 */
@Composable
private fun ChatPeerHeaderContent(
    model: NativeModel,
    peer: JSONObject,
    openProfile: () -> Unit,
    identity: ChatIdentity,
    listingId: Long,
    menu: MutableState<Boolean>,
    onSearch: () -> Unit,
    onWallpaper: () -> Unit,
    confirm: MutableState<String>
) {
    // The minimum height keeps the bar the same size when no subtitle is shown.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton({
            // If there is a back entry it is popped; otherwise the chat list opens as a new root,
            // so a chat with no back entry still leads somewhere.
            if (model.hasBack) model.back()
            else model.navigate(Destination("chat.list"), root = true)
        }, enabled = !model.working) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "\u041d\u0430\u0437\u0430\u0434"
            )
        }
        // The 34dp circular avatar is clickable only for a positive peer id. optLong returns 0
        // when "id" is missing or not numeric, so such peers get no profile link.
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = peer.optLong("id") > 0, onClick = openProfile),
            contentAlignment = Alignment.Center
        ) {
            // A blank avatar string falls back to a generic person icon.
            if (identity.avatar.isNotBlank()) ListingImage(
                identity.avatar,
                Modifier.fillMaxSize()
            )
            else Icon(
                Icons.Outlined.Person,
                contentDescription = null,
                Modifier.size(20.dp)
            )
        }
        // weight(1f) gives this column all the width between the avatar and the overflow button,
        // so a long name ellipsizes instead of pushing the menu off the row.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 8.dp, vertical = 3.dp), Arrangement.Top) {
            // The name uses the same positive-id gate as the avatar, so both open the profile or
            // neither does.
            Text(
                identity.name,
                Modifier.clickable(enabled = peer.optLong("id") > 0, onClick = openProfile),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Only one subtitle is shown. The listing link takes precedence over presence,
            // presence appears only when presence_visible is true, and otherwise the column holds
            // just the name.
            if (listingId > 0) {
                // A blank listing_title in model.content falls back to a fixed label that embeds
                // listingId. For example, listingId 42 with no title shows that label followed by
                // 42.
                val title = model.content.text("listing_title").ifBlank { "\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u2116$listingId" }
                // Tapping the title opens the listing destination with the same listingId. The
                // label only describes the click for accessibility services.
                Text(
                    title, Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClickLabel = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435"
                        ) { model.navigate(Destination("listing", id = listingId)) },
                    MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else if (peer.optBoolean("presence_visible")) {
                // The elvis binds inside the else branch. An online peer gets a fixed label. An
                // offline peer with a non-blank last_seen gets a prefix plus displayDate of that
                // value. An offline peer with a blank last_seen gets a second fixed label.
                val status =
                    if (peer.optBoolean("online")) "\u0412 \u0441\u0435\u0442\u0438" else peer.text(
                        "last_seen"
                    )
                        .takeIf { it.isNotBlank() }
                        ?.let { "\u0411\u044b\u043b(\u0430) ${displayDate(it)}" }
                        ?: "\u041d\u0435 \u0432 \u0441\u0435\u0442\u0438"
                Text(
                    status, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Anchors the dropdown menu to the overflow button.
        Box(contentAlignment = Alignment.TopStart) {
            // Opening only flips menu.value; AppDropdownMenu below reads the same state.
            IconButton(
                { menu.value = true },
                enabled = !model.working
            ) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f"
                )
            }
            // optJSONObject yields null when "actions" is absent. The == true comparisons then
            // turn each missing flag into false rather than throwing.
            val actions = model.content.optJSONObject("actions")
            val unread = actions?.optBoolean("unread") == true
            // The chat counts as archived if either the top-level "archived" flag or
            // actions.archive is true.
            val archived =
                model.content.optBoolean("archived") || actions?.optBoolean("archive") == true
            // Blocked is derived the same way, from the top-level "blocked" flag or actions.block.
            val blocked = model.content.optBoolean("blocked") || actions?.optBoolean("block") == true
            // Visibility comes from menu.value, and dismissing it resets that value so the next
            // tap on the overflow button can reopen it.
            AppDropdownMenu(menu.value, { menu.value = false }) {
                // The search item closes the menu before calling onSearch, so the menu does not
                // stay open over whatever onSearch shows.
                DropdownMenuItem(
                    {
                        Text(
                            "\u041d\u0430\u0439\u0442\u0438 \u0432 \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0435"
                        )
                    },
                    { menu.value = false; onSearch() },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    colors = MenuDefaults.itemColors(
                        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                // The wallpaper item follows the same close-then-call order with onWallpaper.
                DropdownMenuItem(
                    {
                        Text(
                            "\u0414\u0435\u043a\u043e\u0440\u0430\u0446\u0438\u044f \u0447\u0430\u0442\u0430"
                        )
                    },
                    { menu.value = false; onWallpaper() },
                    leadingIcon = { Icon(Icons.Outlined.Image, contentDescription = null) },
                    colors = MenuDefaults.itemColors(
                        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                // The profile item appears only for a positive peer id, matching the avatar and
                // name click gates.
                if (peer.optLong("id") > 0) DropdownMenuItem(
                    {
                        Text(
                            "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c"
                        )
                    }, { menu.value = false; openProfile() },
                    leadingIcon = {
                        Icon(
                            Icons.Outlined.Person,
                            contentDescription = null
                        )
                    },
                    colors = MenuDefaults.itemColors(
                        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                // Both the label and the argument passed to chatAction come from the same unread
                // flag. With unread true, for example, the item shows the first text and sends
                // ("unread", true).
                DropdownMenuItem(
                    {
                        Text(
                            if (unread) "\u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c" else "\u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u043d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c"
                        )
                    }, { menu.value = false; model.chatAction("unread", unread) },
                    leadingIcon = {
                        Icon(
                            Icons.Outlined.MarkEmailUnread,
                            contentDescription = null
                        )
                    },
                    colors = MenuDefaults.itemColors(
                        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                // can_archive defaults to true when the key is absent, so the archive item is
                // hidden only when the content sets it to false explicitly.
                if (model.content.optBoolean("can_archive", true)) DropdownMenuItem(
                    {
                        Text(
                            if (archived) "\u0418\u0437 \u0430\u0440\u0445\u0438\u0432\u0430" else "\u0412 \u0430\u0440\u0445\u0438\u0432"
                        )
                    }, { menu.value = false; model.chatAction("archive", archived) },
                    leadingIcon = { Icon(Icons.Outlined.Archive, contentDescription = null) },
                    colors = MenuDefaults.itemColors(
                        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                // Block toggles like archive. It has no permission flag, so this item is always
                // present.
                DropdownMenuItem(
                    {
                        Text(
                            if (blocked) "\u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c" else "\u0417\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c"
                        )
                    }, { menu.value = false; model.chatAction("block", blocked) },
                    leadingIcon = { Icon(Icons.Outlined.Block, contentDescription = null) },
                    colors = MenuDefaults.itemColors(
                        leadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                // The divider sets the destructive delete item apart from the toggles above it.
                HorizontalDivider()
                // Delete does not call the model. It stores "delete_chat" in confirm for the
                // caller to act on, and it is tinted with the theme's error colour in both text
                // and icon.
                DropdownMenuItem(
                    {
                        Text(
                            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0447\u0430\u0442",
                            color = MaterialTheme.colorScheme.error
                        )
                    }, { menu.value = false; confirm.value = "delete_chat" },
                    leadingIcon = {
                        Icon(
                            Icons.Outlined.DeleteForever,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error
                        )
                    },
                    colors = MenuDefaults.itemColors(leadingIconColor = MaterialTheme.colorScheme.error)
                )
            }
        }
    }
}
