/*
 * Builds the chat screen's top bar and attachment picker from the JSON content held by a
 * NativeModel. chatIdentity resolves a display name and avatar with fallbacks, and ChatPeerHeader
 * shows them beside a back button and an overflow menu whose items depend on flags in the "peer"
 * object. Blocking and unblocking pass through a confirmation dialog before reaching
 * model.chatAction. ChatAttachButton opens a bottom sheet whose options are gated by the
 * "attachments" object, launches system pickers or the camera, and hands the results to its
 * callbacks. ChatAttachmentOption draws each sheet row.
 */
package ru.syrarix.android

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The name falls through three levels: the peer's "name", then fallbackName, then a fixed
 * placeholder, so it never ends up blank. For example, a null peer with an empty fallbackName
 * gives the placeholder. The avatar stays empty when both sources are empty, and StableAvatar then
 * shows an initial instead.
 */
fun chatIdentity(peer: JSONObject?, fallbackName: String, fallbackAvatar: String): ChatIdentity {
    val name = peer?.text("name").orEmpty().ifBlank { fallbackName }.ifBlank { "Собеседник" }
    val avatar = peer?.text("avatar").orEmpty().ifBlank { fallbackAvatar }
    return ChatIdentity(name, avatar)
}

@Composable
fun ChatPeerHeader(model: NativeModel, onWallpaper: () -> Unit, onSearch: () -> Unit) {
    // A missing peer becomes an empty object, so every later opt lookup returns its default (0 or
    // false) and the flag-gated menu items stay hidden.
    val peer = model.content.optJSONObject("peer") ?: JSONObject()
    // optLong gives 0 when the key is absent, and the menu only offers the listing when the id is
    // positive.
    val listingId = model.content.optLong("listing_id")
    val identity = chatIdentity(peer, model.content.text("name", "Переписка"), "")
    val menuOpen = remember { mutableStateOf(false) }
    // Holds the pending action ("block" or "unblock") while the dialog is open, and is empty
    // otherwise; the same string is sent to chatAction.
    var confirm by remember { mutableStateOf("") }
    // This does nothing unless the peer has a positive id. A "business" scope opens the public
    // business workspace, and every other scope opens the seller profile.
    val openPeer: () -> Unit = {
        peer.optLong("id").takeIf { it > 0 }?.let { id ->
            model.navigate(if (peer.text("scope") == "business") {
                Destination("workspace", "business-public", id)
            } else Destination("seller.profile", "", id))
        }
    }
    Surface(color = MaterialTheme.colorScheme.surface) { Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 6.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button navigates to the chat list as a back move, then calls model.load() after
        // the navigation call.
        IconButton({ model.navigate(Destination("chat.list"), back = true); model.load() }) { Icon(painterResource(R.drawable.keyboard_arrow_left), null) }
        // weight(1f) gives the avatar and name the width left between the two icon buttons, and
        // that whole area is the tap target for openPeer.
        Row(Modifier.weight(1f).clip(MaterialTheme.shapes.medium).clickable(onClick = openPeer).padding(horizontal = 4.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            StableAvatar(absoluteUrl(identity.avatar), identity.name, 42.dp)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Text(identity.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        IconButton({ menuOpen.value = true }) { Icon(painterResource(R.drawable.more_vert), null) }
        DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
            if (listingId > 0) DropdownMenuItem({ Text("Открыть объявление") }, { menuOpen.value = false; model.navigate(Destination("listing", id = listingId)) })
            DropdownMenuItem({ Text("Выбрать фон") }, { menuOpen.value = false; onWallpaper() })
            DropdownMenuItem({ Text("Поиск в чате") }, { menuOpen.value = false; onSearch() })
            // Both the label and the action read the current "favorite" flag, so the item only
            // flips after the content is updated.
            if (peer.bool("can_favorite")) DropdownMenuItem({ Text(if (peer.bool("favorite")) "Убрать из избранного" else "Добавить в избранное") }, { menuOpen.value = false; model.chatAction(if (peer.bool("favorite")) "unfavorite" else "favorite") })
            // can_block wins over can_unblock: when both are true only blocking is offered.
            // Neither item acts directly; each only sets confirm, which opens the dialog.
            if (peer.bool("can_block")) DropdownMenuItem({ Text("Заблокировать") }, { menuOpen.value = false; confirm = "block" })
            else if (peer.bool("can_unblock")) DropdownMenuItem({ Text("Разблокировать") }, { menuOpen.value = false; confirm = "unblock" })
        }
    } }
    // Confirming sends confirm as the action and then clears it, while dismissing or cancelling
    // only clears it. Any value other than "block" gets the unblock wording.
    if (confirm.isNotEmpty()) AppAlertDialog({ confirm = "" }, {
        TextButton({ model.chatAction(confirm); confirm = "" }) { Text(if (confirm == "block") "Заблокировать" else "Разблокировать") }
    }, { TextButton({ confirm = "" }) { Text("Отмена") } }, title = { Text(if (confirm == "block") "Заблокировать собеседника?" else "Разблокировать собеседника?") },
    text = { Text(if (confirm == "block") "Он не сможет отправлять вам сообщения. Переписка сохранится в чёрном списке." else "Вы снова сможете обмениваться сообщениями.") })
}

/**
 * optBoolean returns false for a missing key, so an absent flag hides its feature.
 */
private fun JSONObject.bool(key: String): Boolean = optBoolean(key)

/** A site path such as "/uploads/a.jpg" gets the site origin; full URLs stay as they are. */
private fun absoluteUrl(value: String): String = if (value.startsWith("/") && !value.startsWith("//")) SITE + value else value

// A round avatar: the photo when there is one, otherwise the first letter of the name.
@Composable
private fun StableAvatar(url: String, name: String, size: Dp) {
    // The clip comes before the background, so the fill is painted inside the circle.
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (url.isNotBlank()) ListingImage(url, Modifier.fillMaxSize(), thumbnail = true, contentDescription = name)
        else Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onSecondaryContainer, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Money formatting only runs when raw parses as a BigDecimal. For example, "1500" becomes
 * money("1500") followed by the ruble sign, while "" or "abc" gets the not-specified text.
 */
fun chatPrice(raw: String): String = raw.toBigDecimalOrNull()?.let { "${money(raw)} ₽" } ?: "Цена не указана"

@Composable
fun ChatAttachButton(model: NativeModel, append: (String) -> Boolean, quick: () -> Unit, onMeeting: (ChatMeetingPoint) -> Unit, onAttachment: (Uri, String) -> Unit) {
    // The context is needed to create the camera target and to delete it when nothing is captured.
    val context = LocalContext.current
    val open = remember { mutableStateOf(false) }
    // meeting and cameraPhoto use rememberSaveable, so they survive activity recreation while an
    // external app is in front. The camera callback needs cameraPhoto to still be set when the
    // result arrives.
    var meeting by rememberSaveable { mutableStateOf(false) }
    var listings by remember { mutableStateOf(false) }
    var cameraPhoto by rememberSaveable { mutableStateOf("") }
    var warning by remember { mutableStateOf("") }
    // Without an "attachments" object, only "photo" is derived (from photos_enabled). Every other
    // gated option then reads false and stays hidden.
    val permissions = model.content.optJSONObject("attachments")
        ?: JSONObject().put("photo", model.content.optBoolean("photos_enabled"))
    // A cancelled pick delivers a null uri, which is ignored.
    val photoPicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onAttachment(it, "photo") }
    }
    val videoPicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onAttachment(it, "video") }
    }
    val filePicker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onAttachment(it, "file") }
    }
    // The camera writes into a prepared target; it is discarded when nothing was captured.
    val camera = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.TakePicture()) { captured ->
        if (cameraPhoto.isNotBlank()) {
            // The target is stored as a string, so it is parsed back into a Uri here.
            val uri = Uri.parse(cameraPhoto)
            // On success the file becomes a photo attachment; on failure the prepared target is
            // removed.
            if (captured) onAttachment(uri, "photo") else clearChatCameraPhoto(context, uri)
            // Clearing the path stops a later result from reusing the same target.
            cameraPhoto = ""
        }
    }
    // The button is disabled while model.working is true.
    IconButton({ open.value = true }, enabled = !model.working) { Icon(painterResource(R.drawable.add), null) }
    if (open.value) AppBottomSheet({ open.value = false }) { Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Вложение", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text("Выберите, что отправить в переписку.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        if (permissions.bool("photo")) ChatAttachmentOption(R.drawable.image, "Фото из галереи",
            onClick = { open.value = false; photoPicker.launch("image/*") })
        if (permissions.bool("camera_photo")) ChatAttachmentOption(R.drawable.photo_camera, "Сделать фото",
            onClick = { open.value = false; createChatCameraTarget(context).let { cameraPhoto = it.value; camera.launch(it.key) } })
        if (permissions.bool("video")) ChatAttachmentOption(R.drawable.play_circle, "Видео",
            onClick = { open.value = false; videoPicker.launch("video/*") })
        if (permissions.bool("file")) ChatAttachmentOption(R.drawable.description, "Файл",
            onClick = { open.value = false; filePicker.launch(arrayOf("*/*")) })
        if (permissions.bool("location")) ChatAttachmentOption(R.drawable.location_on, "Точка встречи", "Видите вы и собеседник одинаково",
            onClick = { open.value = false; meeting = true })
        // This option and the next are shown regardless of permissions.
        ChatAttachmentOption(R.drawable.sell, "Быстро выставить", "Создать объявление сразу в чате",
            onClick = { open.value = false; quick() })
        ChatAttachmentOption(R.drawable.checklist, "Любое своё объявление",
            onClick = { open.value = false; listings = true; model.loadChatListingChoices() })
        Spacer(Modifier.height(8.dp))
    } }
    // Picking a point runs onMeeting first and then closes the picker; cancelling only closes it.
    if (meeting) ChatMeetingPicker({ onMeeting(it); meeting = false }, { meeting = false })
    if (listings) AppAlertDialog({ listings = false }, { TextButton({ listings = false }) { Text("Закрыть") } },
        title = { Text("Выберите объявление") },
        text = { LazyColumn(Modifier.heightIn(max = 360.dp)) {
            if (model.chatChoicesLoading) item { Box(Modifier.fillParentMaxHeight(0.8f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(Modifier.size(46.dp)) } }
            else if (model.chatListingChoices.isEmpty()) item { EmptyState("Своих объявлений пока нет") }
            // Rows are keyed by listing id, so each choice needs a distinct id.
            items(model.chatListingChoices.size, key = { model.chatListingChoices[it].optLong("id") }) { index ->
                val item = model.chatListingChoices[index]; val id = item.optLong("id")
                Row(Modifier.fillMaxWidth().clickable {
                    // append receives a token built from the id, for example "site-listing:42". If
                    // append returns true the dialog closes; if it returns false the dialog stays
                    // open and a warning appears.
                    if (append("site-listing:$id")) listings = false
                    else warning = "Не удалось прочитать объявление. Повторите выбор."
                }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(item.text("title"), maxLines = 1, fontWeight = FontWeight.SemiBold)
                        Text(chatPrice(item.text("price")), color = Brand, style = MaterialTheme.typography.bodySmall) }
                    Text("Вставить", color = Brand, fontWeight = FontWeight.SemiBold)
                }
            }
        } }
    )
    // The warning shows in its own dialog, and dismissing or confirming clears it.
    if (warning.isNotBlank()) AppAlertDialog({ warning = "" }, { TextButton({ warning = "" }) { Text("Понятно") } }, text = { Text(warning) })
}

/**
 * Draws one sheet row: an icon in a tinted square, a title and an optional subtitle, all inside a
 * single clickable area at least 53dp tall.
 */
@Composable
internal fun ChatAttachmentOption(
        icon: Int,
        title: String,
        subtitle: String = "",
        onClick: () -> Unit
    ) {
        val colors = MaterialTheme.colorScheme
        // The clip is applied before clickable, so the press ripple follows the rounded shape.
        Row(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick).heightIn(min = 53.dp)
            .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Surface(color = colors.secondaryContainer,
                shape = MaterialTheme.shapes.small) {
                Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                    Icon(painterResource(icon), null,
                        tint = colors.onSecondaryContainer,
                        modifier = Modifier.size(21.dp))
                }
            }
            Column {
                Text(title,
                    style = MaterialTheme.typography.bodyLarge)
                // An empty subtitle is left out, and the title then stands alone in the column.
                if (subtitle.isNotEmpty()) Text(subtitle, color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
