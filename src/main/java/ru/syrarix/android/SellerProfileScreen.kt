/*
 * Draws a seller's storefront screen, plus the seller card, characteristics card and message and
 * report dialogs that listing screens use. SellerProfileScreen reads the seller, tab, query and
 * rows from the model's content and the destination's JSON params. It then builds one lazy grid
 * whose header, medals, tabs, search, empty caption, item cells and load-more row are each added
 * or left out according to the tab, the viewer and the loading state. filter changes the tab or
 * query by navigating to a copy of the destination with new params, which the screen reads back at
 * its top. Dialog flags are state objects keyed on the destination id, handed to header helpers
 * that set them and read below the grid to show the dialogs, while the model's working and error
 * fields disable buttons and fill error text.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Shared by both outlined cards in this file so the seller card and the characteristics card have
 * matching corners.
 */
private val sellerCardShape = RoundedCornerShape(18.dp)

/**
 * Each pair holds the code sent with a report and the label shown for it. The dropdown lists them
 * in this order, and "other" is the only code that makes the comment mandatory in
 * ListingReportDialog.
 */
val reportReasons: List<Pair<String, String>> = listOf(
    "fraud" to "Подозрение на мошенничество",
    "spam" to "Спам или реклама",
    "abuse" to "Оскорбления и угрозы",
    "false_info" to "Недостоверная информация",
    "prohibited" to "Запрещённый товар или материал",
    "duplicate" to "Дубликат",
    "other" to "Другое"
)

@Composable
fun SellerIdentityCard(
    seller: JSONObject,
    model: NativeModel,
    listingId: Long = 0L,
    title: String = "",
    onClick: (() -> Unit)? = null
) {
    // A blank or missing name falls back to the generic seller label.
    val name = seller.text("name").ifBlank { "Продавец" }
    // Null when the seller has no rating object; it is passed on as is.
    val rating = seller.optJSONObject("rating")
    Surface(shape = sellerCardShape, tonalElevation = 0.dp, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        // SellerIdentityCardContent returns a composable lambda, which the trailing () invokes at
        // once inside the surface.
        SellerIdentityCardContent(onClick, seller, model, listingId, name, title, rating)()
    }
}

@Composable
fun ListingCharacteristics(details: List<JSONObject>, onShowAll: (() -> Unit)? = null) {
    // Keyed on details, so the groups are recomputed only when a different list is passed.
    val scheduleGroups = remember(details) { listingSchedules(details, false) }
    Surface(
        shape = sellerCardShape,
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Характеристики", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // A detail in no schedule group draws as a plain row, and a group draws once, at its
            // anchor; other members draw nothing because the when has no branch for them. For
            // details [A, B, C] with group {B, C} anchored at B, this gives row A, then the
            // schedule block at B, and nothing at C.
            details.forEach { detail ->
                val scheduleGroup = scheduleGroups.firstOrNull { it.contains(detail) }
                when {
                    scheduleGroup == null -> ListingCharacteristicRow(detail)
                    scheduleGroup.anchor == detail -> ListingScheduleDetails(scheduleGroup)
                }
            }
            // The show-all button exists only when a handler is passed.
            if (onShowAll != null) {
                OutlinedButton(
                    onClick = onShowAll,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text("Посмотреть все") }
            }
        }
    }
}

@Composable
fun ListingCharacteristicRow(row: JSONObject) {
    val name = row.text("name")
    // The name is passed as the fallback, so a row without a label shows its name.
    val label = row.text("label", name)
    val value = row.text("value")
    val colorHex = row.text("color_hex")
    ListingCharacteristicRow(label, value, colorHex)
}

@Composable
fun ListingCharacteristicRow(label: String, value: String, colorHex: String = "") {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    // Long text switches to a stacked layout with the label above the value: a value over 34 chars
    // or a label over 28. Otherwise both share one row with equal weights, so each gets half the
    // width; "Пробег" with "120 000 км" stays on one row.
    if (value.length > 34 || label.length > 28) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(label, color = secondary)
            ListingCharacteristicValue(value, colorHex)
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = secondary, modifier = Modifier.weight(1f))
            ListingCharacteristicValue(value, colorHex, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ListingCharacteristicValue(value: String, colorHex: String, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Called even when colorHex is empty, as it is for plain rows without a color.
        VehicleColorSwatch(colorHex)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SellerProfileScreen(model: NativeModel) {
    val context = LocalContext.current
    val destination = model.destination
    val content = model.content
    // Without a seller object nothing is drawn, dialogs included.
    val seller = content.optJSONObject("seller") ?: return
    // params is a JSON string; the org.json constructor throws JSONException if it is not valid
    // JSON.
    val params = JSONObject(destination.params)
    // Any tab other than "reviews" or "completed" is handled by the same branches as "active".
    val tab = params.text("tab", "active")
    val query = params.text("q")
    // Keyed on the destination id and the query, so navigating with a new query resets the field
    // to it, while typed text survives configuration changes.
    val searchQuery = rememberSaveable(destination.id, query) { mutableStateOf(query) }
    val messageDialog = rememberSaveable(destination.id) { mutableStateOf(false) }
    var showMessageDialog by messageDialog
    val mapDialog = rememberSaveable(destination.id) { mutableStateOf(false) }
    var showMap by mapDialog
    val unfollowConfirm = rememberSaveable(destination.id) { mutableStateOf(false) }
    var showUnfollowConfirm by unfollowConfirm
    // Held with remember, not rememberSaveable, so unlike the other dialog flags it is lost on
    // configuration change.
    val shareError = remember(destination.id) { mutableStateOf(false) }
    var searchExpanded by rememberSaveable(destination.id) { mutableStateOf(false) }
    val messageListing = content.optJSONObject("chat_listing")
    // A seller that cannot be followed counts as the viewer's own profile; a missing flag defaults
    // to true, so the profile counts as someone else's.
    val selfProfile = !seller.optBoolean("can_follow", true)
    val following = seller.optBoolean("following")
    // True only while neither loading nor working; it gates the tabs, the header and the empty
    // caption.
    val idle = !model.loading && !model.working
    val map = content.optJSONObject("map")
    val medals = content.rows("awards")
    val sellerName = seller.text("name").ifBlank { "Продавец" }
    val sellerTabs = listOf("active" to "Активные", "completed" to "Завершённые", "reviews" to "Отзывы")
    // Two columns on screens up to 700dp wide, three above that.
    val showcaseColumns = if (LocalConfiguration.current.screenWidthDp <= 700) 2 else 3
    // Read once so that the count, key and cell lambdas below index the same list.
    val items = content.rows()
    // Counts and the joined year of the seller's profile.
    val profile = content.optJSONObject("profile") ?: JSONObject()
    LazyVerticalGrid(
        columns = GridCells.Fixed(showcaseColumns),
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item(
            key = "seller-header",
            span = { GridItemSpan(maxLineSpan) }
        ) {
            // The state objects are passed, not the delegated values, so the header can set the
            // flags that the dialogs at the bottom read.
            ProfileCardItem(
                seller, sellerName, profile, tab, model, destination, query, selfProfile, idle,
                messageListing, messageDialog, following, unfollowConfirm,
                map, mapDialog, context, shareError
            )(this)
        }

        // The medals row is left out when there are no awards; its key includes the destination
        // id.
        if (medals.isNotEmpty()) {
            item(
                key = "seller-medals-${destination.id}",
                span = { GridItemSpan(maxLineSpan) }
            ) { ShowcaseMedals(medals) }
        }

        item(
            key = "seller-tabs",
            span = { GridItemSpan(maxLineSpan) }
        ) {
            SellerTabsItem(profile, seller, tab, idle, model, destination, query, sellerTabs)(this)
        }

        // The search field is hidden on the reviews tab.
        if (tab != "reviews") {
            item(
                key = "seller-search",
                span = { GridItemSpan(maxLineSpan) }
            ) {
                SellerSearchField(
                    queryState = searchQuery,
                    model = model,
                    target = destination,
                    tab = tab
                )(this)
            }
        }

        // The review button appears only on another seller's reviews tab, never on one's own.
        if (tab == "reviews" && !selfProfile) {
            item(
                key = "seller-review-new",
                span = { GridItemSpan(maxLineSpan) }
            ) { SellerReviewNew(model, destination) }
        }

        // The empty caption needs idle, no error and zero rows, so it never shows during loading
        // or next to an error message.
        if (idle && model.error.isBlank() && content.rows().isEmpty()) {
            item(
                key = "seller-empty",
                span = { GridItemSpan(maxLineSpan) }
            ) { SellerEmpty(tab, query) }
        }

        // Keys join the tab and the row id, so the same id on two tabs gives distinct keys. Review
        // rows span the full width, while listings take one column each.
        items(
            count = items.size,
            key = { index -> "$tab-${items[index].optLong("id")}" },
            span = { GridItemSpan(if (tab == "reviews") maxLineSpan else 1) }
        ) { index ->
            SellerGridItem(items, tab, model, selfProfile)(this, index)
        }

        // Shown while pages exceeds the current page: pages 3 at page 2 shows it. A missing pages
        // field counts as 1, so at page 1 it does not show.
        if (content.optInt("pages", 1) > model.page) item(
            key = "seller-more",
            span = { GridItemSpan(maxLineSpan) }
        ) { CatalogLoadMore(model) }
    }

    // Confirming closes the dialog before asking the model to unfollow; dismissing only closes it.
    if (showUnfollowConfirm) AppAlertDialog(
        onDismissRequest = { showUnfollowConfirm = false },
        confirmButton = { TextButton({ showUnfollowConfirm = false; model.followSeller(destination.id, 0, false) }) { Text("Отписаться") } },
        dismissButton = { TextButton({ showUnfollowConfirm = false }) { Text("Нет") } },
        title = { Text("Отписаться от продавца?") }
    )

    // Needs both the flag and a chat_listing object; without a listing the flag shows nothing.
    if (showMessageDialog && messageListing != null) SellerMessageDialog(
        listingId = messageListing.optLong("id"),
        title = messageListing.text("title"),
        model = model
    ) { showMessageDialog = false }

    if (showMap && map != null) {
        // Plain remember inside the if, so the missing-app notice resets each time the map dialog
        // is opened again.
        var appMissing by remember { mutableStateOf(false) }
        AppAlertDialog(
            onDismissRequest = { showMap = false },
            confirmButton = {
                TextButton(onClick = {
                    val latitude = map.optDouble("latitude")
                    val longitude = map.optDouble("longitude")
                    val coordinates = "$latitude,$longitude"
                    try {
                        // The coordinates serve as both the geo point and the query: latitude
                        // 55.75 and longitude 37.61 give "geo:55.75,37.61?q=55.75,37.61".
                        context.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:$coordinates?q=$coordinates")
                        ))
                    } catch (_: ActivityNotFoundException) {
                        // The dialog stays open and its text switches to the missing-app message.
                        appMissing = true
                    }
                }) { Text("Открыть карту") }
            },
            dismissButton = {
                TextButton(onClick = { showMap = false }) { Text("Закрыть") }
            },
            title = {
                Text(
                    if (map.optBoolean("approximate")) "Примерное местоположение"
                    else "Местоположение продавца"
                )
            },
            text = {
                Text(
                    if (appMissing)
                        "На устройстве нет приложения для открытия карты."
                    else map.text("address").ifBlank {
                        "Продавец указал точку на карте."
                    }
                )
            }
        )
    }
}

/**
 * The new params hold only the tab and the trimmed query, so any other keys are dropped:
 * "completed" with " bike " gives {"tab":"completed","q":"bike"}. The navigation clears forward
 * history.
 */
internal fun filter(model: NativeModel, destination: Destination, tab: String, query: String) {
    val params = JSONObject().put("tab", tab).put("q", query.trim()).toString()
    model.navigate(destination.copy(params = params), clearForward = true)
}

/**
 * The selected flag drives both the colors and the semantics, so accessibility services report the
 * current tab; unselected tabs get an outline border.
 */
@Composable
internal fun SellerShowcaseTab(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.semantics { this.selected = selected },
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) scheme.primaryContainer else scheme.surface,
        contentColor = if (selected) scheme.onPrimaryContainer else scheme.onSurfaceVariant,
        border = if (selected) null else BorderStroke(1.dp, scheme.outlineVariant)
    ) {
        Box(
            Modifier.heightIn(min = 34.dp).padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                label,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}


/**
 * The draft is keyed on listingId and store, so switching the target starts an empty message.
 */
@Composable
fun SellerMessageDialog(
    listingId: Long,
    title: String,
    model: NativeModel,
    store: Boolean = false,
    onClose: () -> Unit
) {
    var message by rememberSaveable(listingId, store) { mutableStateOf("") }
    // Outside taps and back are ignored while a send is in progress, as is the close button.
    AppAlertDialog(
        onDismissRequest = { if (!model.working) onClose() },
        confirmButton = {
            SellerMessageSendButton(store, model, message, listingId)
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !model.working) { Text("Закрыть") }
        },
        title = { Text(if (store) "Написать компании" else "Написать продавцу") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title)
                // Input is cut to 3,000 chars as it is typed.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(3_000) },
                    label = { Text("Сообщение") }
                )
                // Shows the model's shared error text, whatever operation set it.
                if (model.error.isNotBlank()) Text(model.error, color = MaterialTheme.colorScheme.error)
            }
        }
    )
}

@Composable
fun ListingReportDialog(listingId: Long, model: NativeModel, onClose: () -> Unit) {
    // Reason and comment survive configuration changes for the same listing; the menu's open state
    // does not.
    var reason by rememberSaveable(listingId) { mutableStateOf("") }
    var comment by rememberSaveable(listingId) { mutableStateOf("") }
    var menuExpanded by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    val safeComment = comment.trim()
    // The count uses code points after trimming, so an emoji counts once: "  привет мир  " trims
    // to 10 code points and meets the minimum.
    val commentLength = safeComment.codePointCount(0, safeComment.length)
    // Only "other" makes the comment mandatory; the send button then needs at least 10 code points
    // of trimmed text.
    val commentRequired = reason == "other"
    AppAlertDialog(
        onDismissRequest = { if (!model.working) onClose() },
        confirmButton = {
            Button(
                onClick = { model.reportListing(listingId, reason, safeComment, onClose) },
                enabled = !model.working && reason.isNotBlank() &&
                    (!commentRequired || commentLength >= 10)
            ) {
                ReportSendButtonLabel(model)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !model.working) {
                Text("Отмена")
            }
        },
        title = {
            Text("Пожаловаться")
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton(
                        onClick = { menuExpanded = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !model.working,
                        shape = shape,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = scheme.onSurface),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp)
                    ) {
                        ReportReasonLabel(reason)
                    }
                    // Placed in the same top-start box as the button so the menu opens anchored to
                    // it.
                    AppDropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) { ReportReasonMenuItems(reason, { reason = it }) { menuExpanded = false } }
                }
                OutlinedTextField(value = comment, onValueChange = { next ->
                        // Длину ограничиваем по кодовым точкам, чтобы не разрезать суррогатные пары.
                        comment = if (next.codePointCount(0, next.length) > 1_500) {
                            // offsetByCodePoints gives the char index after 1,500 code points, so
                            // the kept prefix has exactly 1,500.
                            next.substring(0, next.offsetByCodePoints(0, 1_500))
                        } else {
                            next
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.working,
                    label = { Text("Комментарий") },
                    placeholder = { Text("Опишите, что не так") },
                    supportingText = { ReportDetailsSupporting(commentRequired) },
                    maxLines = 5,
                    minLines = 2,
                    shape = shape)
                // Errors from the model show under the fields in small text.
                if (model.error.isNotBlank()) {
                    Text(model.error, color = scheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

// On the reviews tab of another seller: leave a review through the review form.
@Composable
private fun SellerReviewNew(model: NativeModel, destination: Destination) {
    // Navigates to the review form for this seller's id only when requireLogin returns true.
    OutlinedButton(
        onClick = { if (model.requireLogin()) model.navigate(Destination("workspace", "review", destination.id)) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = !model.working,
    ) { Text("Оставить отзыв") }
}

// Empty tab: a search with no match, no reviews, or no listings of that kind.
@Composable
private fun SellerEmpty(tab: String, query: String) {
    // Reviews are checked first, so a query never changes the reviews caption; a query takes
    // priority over the listing tab.
    ProfileCaption(
        when {
            tab == "reviews" -> "Пока нет отзывов"
            query.isNotBlank() -> "Ничего не найдено"
            tab == "completed" -> "Нет завершённых объявлений"
            else -> "Нет активных объявлений"
        }
    )
}

// Sends the message about the listing, or to the store when store is set (listingId is then the
// store's id), and opens the chat it lands in.
@Composable
private fun SellerMessageSendButton(store: Boolean, model: NativeModel, message: String, listingId: Long) {
    // The message is trimmed before sending, and the id goes in the listing slot or the store slot
    // with 0 in the other.
    Button(
        onClick = {
            val text = message.trim()
            model.launchWork { sendChatMessage(text, if (store) 0L else listingId, if (store) listingId else 0L, 0L) }
        },
        enabled = !model.working && message.isNotBlank(),
    ) { Text("Отправить") }
}

@Composable
private fun ReportSendButtonLabel(model: NativeModel) {
    // The spinner sits before the label while a send is in progress.
    if (model.working) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp), strokeWidth = 2.dp)
    Text("Отправить")
}

// The chosen reason, or the prompt while none is chosen.
@Composable
private fun RowScope.ReportReasonLabel(reason: String) {
    // Any code not in reportReasons, such as the initial empty one, shows the prompt.
    Text(
        reportReasons.firstOrNull { it.first == reason }?.second ?: "Выберите причину",
        Modifier.weight(1f),
        maxLines = 1,
    )
    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
}

@Composable
private fun ReportReasonMenuItems(reason: String, onPick: (String) -> Unit, onClose: () -> Unit) {
    // The current reason gets a check mark, and picking any item sets it and closes the menu.
    reportReasons.forEach { (code, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                onPick(code)
                onClose()
            },
            trailingIcon = if (code == reason) ({ Icon(Icons.Outlined.Check, contentDescription = null) }) else null,
        )
    }
}

@Composable
private fun ReportDetailsSupporting(required: Boolean) {
    // The hint tells the user which case applies, matching the send-button rule in
    // ListingReportDialog.
    Text(if (required) "Обязательно, не меньше 10 символов" else "Необязательно")
}

