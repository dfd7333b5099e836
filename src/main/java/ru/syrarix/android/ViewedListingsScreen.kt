package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * History of viewed listings (workspace section "viewed"): category chips, then the entries grouped
 * under day headers, newest pages appended by "Показать ещё". An entry opens through its "open"
 * action.
 */
@Composable
fun ViewedListingsScreen(model: NativeModel) {
    val content = model.content
    val entries = remember(content) {
        content.rows("entries").map { entry ->
            ViewedListing(entry, entry.rows("actions").firstOrNull { it.text("action") == "open" } ?: JSONObject(), displayZone)
        }
    }
    val selected = rememberSaveable(model.destination) { mutableLongStateOf(0L) }
    // Entries without a category get no chip of their own and are listed under "Все" only.
    val filters = entries.groupBy { it.categoryId }.entries.filter { it.key != 0L }
    val active = selected.longValue.takeIf { id -> filters.any { it.key == id } } ?: 0L
    val shown = entries.filter { active == 0L || it.categoryId == active }
    val today = LocalDate.now(displayZone)
    LazyColumn(contentPadding = navigationScreenPadding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(content.text("title").ifBlank { "Просмотренные" }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold) }
        if (filters.isNotEmpty()) item(key = "filters") { with(ViewedFiltersItem(entries, active, selected, filters)) { Content() } }
        // Consecutive entries of one day share a header; entries without a view time have none.
        shown.groupBy { it.viewed?.toLocalDate() }.forEach { (day, group) ->
            if (day != null) item(key = "day-$day") { with(ViewedDateHeader(day, today)) { Content() } }
            items(group.size, key = { "viewed-$day-$it" }) { index ->
                ViewedListingItem(group, model)(this, index)
            }
        }
        if (!model.loading && model.error.isBlank() && entries.isEmpty()) {
            item { ProfileCaption("Здесь появятся объявления, которые вы открывали.") }
        }
        if (content.optInt("pages", 1) > model.page) item { CatalogLoadMore(model) }
    }
}

@Composable
internal fun ViewedCategoryChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text("$label · $count") })
}

/**
 * Row of one viewed entry: the cover photo, price, title and the time it was viewed. The promotion
 * style gives the accent line.
 */
internal fun ViewedListingContent(
    listing: JSONObject?,
    style: ListingPromotionStyle,
    entry: JSONObject,
    viewed: ViewedListing,
): @Composable () -> Unit = {
    Column {
        style.Accent(Modifier.fillMaxWidth())
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ListingImage(listingPhoto(listing), Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)), thumbnail = true)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(listingPrice(listing), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = style.titleColor)
                Text(listing?.text("title") ?: entry.text("title"), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                viewed.viewed?.let {
                    Text(
                        "Просмотрено в ${it.format(DateTimeFormatter.ofPattern("HH:mm"))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
