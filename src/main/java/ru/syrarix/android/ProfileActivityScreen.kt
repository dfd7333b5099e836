/*
 * Renders two profile screens from the model's JSON content. One screen lists drafts, coupons or
 * bookings and picks a card per entry; the other lists favorites under filter chips and shows a
 * spinner row while more pages are loading. Both screens read model.content and model.destination,
 * and every tap hands the tapped action's JSON object, or for favorite filters a JSON object built
 * on the spot, to model.action. Coupon grouping and coupon highlighting both go through
 * couponState, so a card's look matches the tab it is listed under. ProfileCard, ProfileIcon,
 * ProfileCaption and ProfileSuccess give the cards a shared frame and text styles.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ProfileActivityScreen(model: NativeModel) {
    val content = model.content
    val section = model.destination.section
    // Content is drawn only when its "section" text equals the destination's section; when they
    // differ, the function returns before composing anything, so the screen stays blank until
    // matching content is in the model.
    if (content.text("section") != section) {
        return
    }
    val entries = content.rows("entries")
    // Each coupon falls into exactly one state. A state with no coupons has no key in the map, so
    // every lookup below adds orEmpty().
    val couponsByState = if (section == "coupons") entries.groupBy { couponState(it) } else emptyMap()
    // The chosen coupon tab starts at Active and, through rememberSaveable, survives recreation of
    // the screen.
    var selectedCoupon by rememberSaveable { mutableStateOf(CouponState.Active) }
    // Only coupons are filtered by the chosen tab; drafts and bookings show every entry.
    val visible = if (section == "coupons") couponsByState[selectedCoupon].orEmpty() else entries
    // A single flag that is false while the model is loading or working. It is passed to every
    // card and to the screen-level action buttons.
    val enabled = !model.loading && !model.working
    val header = when (section) {
        "bookings" -> "Записи на услуги"
        else -> content.text("title")
    }
    // For coupons, the empty title follows the chosen tab. The hint text is given only when there
    // are no coupons at all: with 2 used coupons and the Active tab chosen, the text is blank and
    // the check at 116 leaves it out.
    val (emptyTitle, emptyText) = when (section) {
        "drafts" -> "Черновиков пока нет" to
            "Начните заполнять объявление. Черновик сохранится автоматически."
        "coupons" -> selectedCoupon.emptyTitle to
            if (entries.isEmpty()) "Здесь появятся купоны, когда вы их получите." else ""
        else -> "Записей пока нет" to
            "Здесь будут дата, время и статус ваших записей на услуги."
    }
    // The list's scroll state comes from rememberCatalogScroll for this model and its current
    // destination.
    val listState = rememberCatalogScroll(model, model.destination)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(header, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                if (section == "coupons" && entries.isNotEmpty()) {
                    // Shows active coupons over all coupons. For example, 3 active out of 7 reads
                    // "3 / 7".
                    ProfileCaption("${couponsByState[CouponState.Active].orEmpty().size} / ${entries.size}")
                }
            }
        }
        if (section == "coupons") {
            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per CouponState in declaration order. Each chip shows its count,
                    // including 0 for states that have no coupons.
                    CouponState.entries.forEach { state ->
                        FilterChip(
                            selected = selectedCoupon == state,
                            onClick = { selectedCoupon = state },
                            label = { Text("${state.label} ${couponsByState[state].orEmpty().size}") }
                        )
                    }
                }
            }
        }
        // The empty message is held back while loading and while an error is set, so it does not
        // show during the first load or next to an error.
        if (visible.isEmpty() && !model.loading && model.error.isBlank()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(emptyTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    if (emptyText.isNotBlank()) {
                        ProfileCaption(emptyText)
                    }
                }
            }
        }
        // The card type follows the section, and any section other than drafts and coupons gets
        // BookingCard.
        items(visible.size) { index ->
            val entry = visible[index]
            when (section) {
                "drafts" -> DraftCard(model, entry, enabled)
                "coupons" -> CouponCard(model, entry, enabled)
                else -> BookingCard(model, entry, enabled)
            }
        }
        // Screen-level actions from the content come after all entries and follow the same enabled
        // flag as the cards.
        val actions = content.rows("actions")
        items(actions.size) { index ->
            val action = actions[index]
            OutlinedButton(
                onClick = { model.action(action) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(action.text("title"))
            }
        }
    }
}

/**
 * Known "coupon_state" values map straight to a state; any other value falls through to the
 * inference below.
 */
private fun couponState(entry: JSONObject): CouponState =
    when (entry.text("coupon_state")) {
        "expired" -> CouponState.Expired
        "available" -> CouponState.Active
        "used" -> CouponState.Used
        "revoked" -> CouponState.Revoked
        // Without an explicit state, infer it from the actions and the status text.
        else -> when {
            // The checks run in order and the first match wins. An entry that offers a "my_ads"
            // action counts as Active whatever its body text says.
            entry.rows("actions").any { it.text("action") == "my_ads" } ->
                CouponState.Active
            entry.text("body").startsWith("Использован") -> CouponState.Used
            entry.text("body").startsWith("Истёк") -> CouponState.Expired
            // This exact text does not start with the prefix checked at 155, so it needs its own
            // comparison. A body that matches none of these checks ends up Unavailable.
            entry.text("body") == "Срок истёк" -> CouponState.Expired
            else -> CouponState.Unavailable
        }
    }

@Composable
internal fun DraftCard(model: NativeModel, entry: JSONObject, enabled: Boolean) {
    // Only the first "open" action and the first "draft.delete" action are used; any other actions
    // on a draft are ignored. Each button is drawn only when its action was found.
    val actions = entry.rows("actions")
    val open = actions.firstOrNull { it.text("action") == "open" }
    val delete = actions.firstOrNull { it.text("action") == "draft.delete" }
    ProfileCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ProfileIcon { Icon(Icons.Outlined.Edit, contentDescription = null) }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // A draft with a blank title still gets a readable headline from this fallback.
                Text(
                    entry.text("title").ifBlank { "Черновик без названия" },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (entry.text("subtitle").isNotBlank()) {
                    ProfileCaption(entry.text("subtitle"))
                }
                // The saved badge is shown on every draft; it does not depend on any field of the
                // entry.
                ProfileSuccess("Черновик сохранён")
            }
            if (delete != null) {
                IconButton(onClick = { model.action(delete) }, enabled = enabled) {
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = "Удалить черновик",
                        tint = if (enabled) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
            }
        }
        if (open != null) {
            OutlinedButton(onClick = { model.action(open) }, enabled = enabled) {
                // The icon name goes through icon(), so an unknown or missing name still draws an
                // arrow.
                ItemIcon(icon(open.text("icon")), open.text("title"))
                Spacer(Modifier.width(6.dp))
                Text(open.text("title"))
            }
        }
    }
}

@Composable
internal fun CouponCard(model: NativeModel, entry: JSONObject, enabled: Boolean) {
    val actions = entry.rows("actions")
    val meta = entry.text("body")
    val description = entry.text("description")
    // This uses the same rule as the tab grouping, so only coupons listed under Active get the
    // highlighted pill.
    val active = couponState(entry) == CouponState.Active
    ProfileCard {
        EntryHeader(entry.text("title"), { Icon(Icons.Outlined.Star, contentDescription = null) }) {
            // The very large corner radius rounds the pill fully at both ends whatever the text
            // length.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = if (active) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            ) {
                Text(
                    meta,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    color = if (active) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        if (description.isNotBlank()) {
            Text(description, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
        actions.forEach { action ->
            FilledTonalButton(onClick = { model.action(action) }, enabled = enabled) {
                ItemIcon(icon(action.text("icon")), action.text("title"))
                Spacer(Modifier.width(6.dp))
                // Removes a leading "Показать " from the title; titles that don't start with it
                // are shown unchanged.
                Text(action.text("title").removePrefix("Показать "))
            }
        }
    }
}

@Composable
internal fun BookingCard(model: NativeModel, entry: JSONObject, enabled: Boolean) {
    val meta = entry.text("body")
    // The body is read as "date · status" and split at the first separator. "A · B" gives date "A"
    // and status "B". Without a separator the whole body becomes the date and the status is empty.
    val date = meta.substringBefore(" · ")
    val status = meta.substringAfter(" · ", "")
    ProfileCard {
        EntryHeader(entry.text("title"), { Icon(Icons.Outlined.DateRange, contentDescription = null) }) {
            ProfileCaption(date)
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(
                    status,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        val actions = entry.rows("actions")
        actions.forEach { action ->
            val isCancellation =
                (action.optJSONObject("data")?.text("status")) == "cancelled"
            // Cancellation is drawn as a plain text button and every other action as an outlined
            // one. Both send the same action and respect the enabled flag.
            if (isCancellation) {
                TextButton(onClick = { model.action(action) }, enabled = enabled) {
                    ItemIcon(icon(action.text("icon")), action.text("title"))
                    Spacer(Modifier.width(6.dp))
                    Text(action.text("title"))
                }
            } else {
                OutlinedButton(onClick = { model.action(action) }, enabled = enabled) {
                    ItemIcon(icon(action.text("icon")), action.text("title"))
                    Spacer(Modifier.width(6.dp))
                    Text(action.text("title"))
                }
            }
        }
    }
}

/**
 * Shared header for coupon and booking cards: an icon tile on the left, then a column with the
 * title above whatever the caller puts in details.
 */
@Composable
private fun EntryHeader(
    title: String,
    leading: @Composable () -> Unit,
    details: @Composable ColumnScope.() -> Unit
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The leading icon is placed in the fixed 42dp tile drawn by ProfileIcon.
        ProfileIcon(leading)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Details run in the column's scope, so callers can stack several items under the
            // title, as BookingCard does with its date and status pill.
            details()
        }
    }
}

/**
 * Full-width, outlined, rounded frame used by every card on both screens. Its children are padded
 * by 14dp and spaced 10dp apart.
 */
@Composable
fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

@Composable
fun ProfileIcon(content: @Composable () -> Unit) {
    // Puts any content in a 42dp rounded square tinted with the primary color, so icons of
    // different sizes line up the same way.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.primary
    ) {
        Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) { content() }
    }
}

@Composable
fun ProfileCaption(label: String) {
    Text(
        label,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
fun ProfileSuccess(label: String, modifier: Modifier = Modifier) {
    // A surface whose luminance is below 0.5 counts as dark and gets the first color; a lighter
    // surface gets the second. The icon and the label share the chosen color.
    val success = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
        Color(0xFF91DFB5)
    } else {
        Color(0xFF176743)
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Outlined.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = success
        )
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = success,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun FavoritesScreen(model: NativeModel) {
    val content = model.content
    // The selected filter is read from the destination, not kept in local state, so changing it
    // goes through model.action.
    val filter = FavoriteFilter.from(model.destination)
    val counts = content.optJSONObject("favorite_counts")
    // Without a "favorite_counts" object, only the All and Active filters list entries; any other
    // filter shows no rows and the unavailable message.
    val available = counts != null || filter == FavoriteFilter.All || filter == FavoriteFilter.Active
    val entries = if (available) content.rows() else emptyList()
    // The unavailable tab is only offered while it is selected or has entries.
    val filters = FavoriteFilter.entries.filter {
        // Every filter other than Unavailable is always listed, and a missing counts object counts
        // as zero here.
        it != FavoriteFilter.Unavailable || filter == it || (counts?.optInt(it.key) ?: 0) > 0
    }
    val listState = rememberCatalogScroll(model, model.destination)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text("Избранное", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                filters.forEach { option ->
                    val count = counts?.optInt(option.key)
                    FilterChip(
                        selected = option == filter,
                        onClick = {
                            model.action(JSONObject().put("action", "favorites").put("filter", option.key))
                        },
                        label = { Text(if (count != null) "${option.label} $count" else option.label) }
                    )
                }
            }
        }
        items(
            count = entries.size,
            key = { index -> entries[index].getLong("id") }
        ) { index ->
            val entry = entries[index]
            ProfileCard {
                Text(
                    entry.text("title"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                ProfileCaption(entry.text("subtitle"))
                entry.rows("actions").forEach { action ->
                    OutlinedButton(onClick = { model.action(action) }) {
                        Text(action.text("title"))
                    }
                }
            }
        }
        // With counts, the row shows while "total" exceeds the loaded entries, for example total
        // 45 with 20 loaded. Without counts, it shows while "pages" (default 1) is greater than
        // model.page. The row holds a spinner only while loading and is otherwise an empty box.
        if (available && (counts?.let { content.optInt("total") > entries.size }
                ?: (content.optInt("pages", 1) > model.page))
        ) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (model.loading) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
        // The empty title depends on the case: a filter with nothing to show because there are no
        // counts, an empty All filter, or any other empty filter.
        if (entries.isEmpty() && !model.loading && model.error.isBlank()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        when {
                            !available -> "Раздел пока недоступен"
                            filter == FavoriteFilter.All -> "В избранном пока пусто"
                            else -> "Здесь пока ничего нет"
                        },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

@Composable
private fun ItemIcon(icon: ImageVector, description: String) {
    // Every action icon is drawn at 18dp and uses the given text as its content description.
    Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp))
}

/**
 * The icon an action names in its "icon" field; an unknown or missing name gives an arrow.
 */
private fun icon(name: String): ImageVector = when (name) {
    "edit" -> Icons.Outlined.Edit
    "delete" -> Icons.Outlined.Delete
    "calendar", "date" -> Icons.Outlined.DateRange
    "star", "coupon" -> Icons.Outlined.Star
    "check" -> Icons.Outlined.CheckCircle
    "close", "cancel" -> Icons.Outlined.Close
    else -> Icons.AutoMirrored.Outlined.ArrowForward
}
