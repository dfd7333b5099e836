/*
 * Draws the row of store actions: message, follow or unfollow, booking, social links and share.
 * Each one is an icon-only button with a tooltip that appears on hover. BusinessActions reads its
 * flags and lists from the store JSON and keeps dialog, sheet and error state per store. Clicks go
 * either to NativeModel (follow, navigate to booking) or to Android activities through the local
 * open helper. Any launch or share failure lands in one error string, shown under the row and
 * inside the social sheet. ShowcaseActionRow lays the buttons out, ShowcaseActionButton draws each
 * one, and StoreActionChoice draws the rows of the bottom sheets.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * When services is empty, the single book button books the store itself, so the store's own id
 * becomes the booking target.
 */
@Composable
fun BusinessActions(store: JSONObject, services: List<JSONObject>, model: NativeModel) {
    val context = LocalContext.current
    val id = store.optLong("id")
    val name = text(store, "name")
    val mine = store.optBoolean("mine")
    val following = store.optBoolean("following")
    // The count is shown only on other people's stores and only when the key exists. A present
    // zero still goes through pluralForms rather than the Count0 labels.
    val showFollowers = !mine && store.has("followers_count")
    val canMessage = !mine && store.optBoolean("can_message")
    // Only https links with a host and without user info are offered.
    val social = rows(store, "social_links").filter {
        // A url that fails these checks is dropped, so the social button disappears once no link
        // remains.
        val uri = Uri.parse(text(it, "url"))
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    }
    // share_url is used only if it is https, on one of the two listed hosts and without user info.
    // Otherwise a link is built from id, so a missing or rejected value still gives something to
    // share.
    val shareUrl = text(store, "share_url")
        .takeIf { url ->
            val uri = Uri.parse(url)
            uri.scheme == "https" &&
                uri.host in setOf("marketplace.example", "www.marketplace.example") &&
                uri.userInfo == null
        }
        ?: "https://marketplace.example/store.php?id=$id"
    // Either flag disables the message and follow buttons, so they can't be pressed while the
    // model is busy.
    val contentLoading = model.loading || model.working
    // These states are keyed on id, so moving to another store closes any open dialog or sheet and
    // clears the error.
    var showMessage by remember(id) { mutableStateOf(false) }
    var confirmUnfollow by remember(id) { mutableStateOf(false) }
    var showSocial by remember(id) { mutableStateOf(false) }
    var showServices by remember(id) { mutableStateOf(false) }
    var actionError by remember(id) { mutableStateOf("") }

    // Starts the activity and records the outcome in actionError: empty on success, the failure
    // text when no activity handles the intent or it is refused. It returns true only on success,
    // so callers can decide whether to close their sheet. Other exceptions are not caught.
    fun open(intent: Intent, failure: String): Boolean {
        actionError = try {
            context.startActivity(intent)
            ""
        } catch (_: ActivityNotFoundException) {
            failure
        } catch (_: SecurityException) {
            failure
        }
        return actionError.isBlank()
    }

    // Hides the services sheet first, then asks the model to open the booking screen for this
    // item. getLong requires the item to have an id.
    fun book(service: JSONObject) {
        showServices = false
        model.navigate(Destination("workspace", "booking", service.getLong("id")))
    }

    Column {
        ShowcaseActionRow {
            if (canMessage) ShowcaseActionButton(
                label = buttonMessageSeller(),
                icon = tabler("message-circle"),
                enabled = !contentLoading,
                onClick = { showMessage = true }
            )
            // Only the label changes with following. The follower count appears in it only when
            // showFollowers is true; otherwise the fixed Count0 label is used.
            if (!mine) ShowcaseActionButton(
                label = if (following) {
                    if (!showFollowers) buttonFollowingCount0() else pluralForms(
                        store.optInt("followers_count"),
                        pluralRuFollowingOne(),
                        pluralRuFollowingFew(),
                        pluralRuFollowingMany()
                    )
                } else {
                    if (!showFollowers) buttonFollowCount0() else pluralForms(
                        store.optInt("followers_count"),
                        pluralRuFollowOne(),
                        pluralRuFollowFew(),
                        pluralRuFollowMany()
                    )
                },
                icon = tabler(if (following) "user-check" else "circle-plus"),
                enabled = !contentLoading,
                selected = following,
                onClick = {
                    if (following) confirmUnfollow = true else model.followStore(id, true)
                }
            )
            // With no services, the button books the store directly and is disabled for the owner.
            // With services, it opens the chooser sheet; the owner sees a manage label, and for
            // the owner it is enabled only while nothing is loading.
            if (services.isEmpty()) ShowcaseActionButton(
                label = buttonBook(),
                icon = tabler("calendar-plus"),
                enabled = !mine,
                onClick = { book(store) }
            )
            else ShowcaseActionButton(
                label = if (mine) buttonManageServices() else buttonBookService(),
                icon = tabler("calendar-plus"),
                enabled = !mine || mine && !contentLoading,
                onClick = { showServices = true }
            )
            if (social.isNotEmpty()) ShowcaseActionButton(
                label = buttonSocial(),
                icon = tabler("brand-instagram"),
                enabled = true,
                onClick = if (social.size == 1) {
                    { open(Intent(Intent.ACTION_VIEW, Uri.parse(text(social[0], "url"))), "Не удалось открыть ссылку.") }
                } else { { showSocial = true } }
            )
            ShowcaseActionButton(
                label = buttonShare(),
                icon = tabler("share"),
                enabled = true,
                onClick = {
                    actionError = if (shareStore(context, name, shareUrl)) "" else messageCannotShareStore()
                }
            )
        }
        // This one error line serves the open and share failures alike.
        if (actionError.isNotBlank()) Text(actionError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // The dialog closes itself through the trailing callback, which resets showMessage.
    if (showMessage) SellerMessageDialog(id, name, model, true) { showMessage = false }
    if (confirmUnfollow) AppAlertDialog(
        onDismissRequest = { confirmUnfollow = false },
        confirmButton = { TextButton(onClick = { confirmUnfollow = false; model.followStore(id, false) }) { Text(confirmUnfollowLabel()) } },
        dismissButton = { TextButton(onClick = { confirmUnfollow = false }) { Text(cancelUnfollowLabel()) } },
        title = { Text(unfollowDialogTitle()) }
    )
    if (showSocial) AppBottomSheet(onDismissRequest = { showSocial = false }) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Соцсети магазина", style = MaterialTheme.typography.titleLarge)
            social.forEach { link ->
                val label = text(link, "label")
                StoreActionChoice(label) {
                    // On failure the sheet stays open, so the error text under the links stays
                    // visible.
                    if (open(Intent(Intent.ACTION_VIEW, Uri.parse(text(link, "url"))), "Не удалось открыть ссылку.")) {
                        showSocial = false
                    }
                }
            }
            if (actionError.isNotBlank()) Text(actionError, color = MaterialTheme.colorScheme.error)
        }
    }
    if (showServices) AppBottomSheet(onDismissRequest = { showServices = false }) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Выберите услугу", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            // Caps the list at 58% of the screen height, e.g. 800dp gives 464dp, so the title
            // stays in view and longer lists scroll.
            LazyColumn(Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.58f)) {
                // Keys must be distinct within the list, as LazyColumn requires; a service without
                // an id reads as 0.
                items(services, key = { it.optLong("id") }) { service ->
                    StoreActionChoice(text(service, "title")) { book(service) }
                }
            }
        }
    }
}

/**
 * The horizontal scroll lets any number of buttons fit on a narrow screen instead of wrapping or
 * clipping.
 */
@Composable
fun ShowcaseActionRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top
    ) {
        content()
    }
}

/**
 * The label is never drawn on the button: it serves only as the tooltip text and the accessibility
 * description. selected swaps in the primary container colours.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShowcaseActionButton(
    label: String,
    icon: Painter,
    enabled: Boolean,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val containerColor = if (selected) scheme.primaryContainer else scheme.surfaceContainerHigh
    val contentColor = if (selected) scheme.onPrimaryContainer else scheme.onSurfaceVariant
    val tooltipState = rememberTooltipState()
    val scope = rememberCoroutineScope()
    // This same source is passed to Button, so hovered tracks the pointer over the button itself.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Show the tooltip only after the pointer has rested on the button for a moment.
    LaunchedEffect(hovered) {
        if (hovered) {
            // The effect restarts whenever hovered changes, so leaving within 350 ms cancels the
            // delay and the tooltip never opens.
            delay(350)
            tooltipState.show()
        } else tooltipState.dismiss()
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = tooltipState,
        focusable = false,
        enableUserInput = false
    ) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = MaterialTheme.shapes.small,
            colors = ButtonDefaults.buttonColors(
                containerColor = containerColor,
                contentColor = contentColor
            ),
            contentPadding = PaddingValues(12.dp),
            interactionSource = interactionSource,
            modifier = Modifier.semantics { contentDescription = label }.heightIn(min = 48.dp)
        ) {
            Icon(icon, contentDescription = null, Modifier.size(18.dp))
        }
    }
}

@Composable
private fun StoreActionChoice(label: String, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/** Icons of the store actions, by the names of their Tabler originals. */
@Composable
internal fun tabler(name: String): Painter = rememberVectorPainter(
    when (name) {
        "message-circle" -> Icons.AutoMirrored.Outlined.Chat
        "user-check" -> Icons.Outlined.HowToReg
        "circle-plus" -> Icons.Outlined.AddCircleOutline
        "calendar-plus" -> Icons.Outlined.EditCalendar
        "brand-instagram" -> Icons.Outlined.Public
        else -> Icons.Outlined.Share
    }
)

/**
 * Russian plural form for count: 1, 21 take one; 2–4, 22 take few; 0, 5–20, 11–14 take many. The
 * form's %d is filled with the count.
 */
internal fun pluralForms(count: Int, one: String, few: String, many: String): String = when {
    count % 100 in 11..14 -> many
    count % 10 == 1 -> one
    count % 10 in 2..4 -> few
    else -> many
}.format(count)

internal fun pluralRuFollowOne() = "Подписаться · %d подписчик"
internal fun pluralRuFollowFew() = "Подписаться · %d подписчика"
internal fun pluralRuFollowMany() = "Подписаться · %d подписчиков"
internal fun pluralRuFollowingOne() = "Вы подписаны · %d подписчик"
internal fun pluralRuFollowingFew() = "Вы подписаны · %d подписчика"
internal fun pluralRuFollowingMany() = "Вы подписаны · %d подписчиков"
internal fun buttonMessageSeller() = "Написать"
internal fun buttonFollowCount0() = "Подписаться"
internal fun buttonFollowingCount0() = "Вы подписаны"
internal fun buttonBook() = "Забронировать"
internal fun buttonBookService() = "Выбрать услугу"
internal fun buttonManageServices() = "Услуги магазина"
internal fun buttonSocial() = "Соцсети магазина"
internal fun buttonShare() = "Поделиться"
internal fun messageCannotShareStore() = "Не удалось поделиться магазином."
internal fun confirmUnfollowLabel() = "Отписаться"
internal fun cancelUnfollowLabel() = "Отмена"
internal fun unfollowDialogTitle() = "Отписаться от магазина?"

/** Offers the store's name and link to the share sheet; false when nothing can take it. */
internal fun shareStore(context: Context, name: String, url: String): Boolean = try {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, if (name.isBlank()) url else "$name\n$url")
    }
    context.startActivity(Intent.createChooser(send, "Поделиться магазином"))
    true
} catch (_: ActivityNotFoundException) {
    false
} catch (_: SecurityException) {
    false
}

