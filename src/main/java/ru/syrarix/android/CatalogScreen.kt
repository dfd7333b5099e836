package ru.syrarix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Home feed: search with suggestions, the catalog locality with the ways to the store directory and
 * the listings map, top-level categories, then the VIP listings of the first page and the feed
 * itself, paged by "Показать ещё".
 */
@Composable
fun HomeScreen(model: NativeModel, json: JSONObject, locality: String, onLocality: () -> Unit) {
    val showSaved = rememberSaveable { mutableStateOf(false) }
    val vip = json.rows("vip_items")
    val items = json.rows().filter { row -> vip.none { it.optLong("id") == row.optLong("id") } }
    val categories = model.categories.filter { it.optLong("parent_id") == 0L }
    LazyColumn(
        state = rememberCatalogScroll(model, model.destination),
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "search") { CatalogSearchItem(model, JSONObject(), locality, Destination("listings"), showSaved)(this) }
        item(key = "city") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CatalogCityItem(locality, onLocality)(this@item)
                AssistChip(
                    onClick = { model.navigate(Destination("workspace", "business-directory")) },
                    label = { Text("Магазины") },
                    leadingIcon = { Icon(Icons.Outlined.Storefront, null, Modifier.size(18.dp)) },
                )
                ListingsMapChip(model, 0L)
            }
        }
        if (categories.isNotEmpty()) item(key = "categories") {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(categories, key = { it.optLong("id") }) { category ->
                    AssistChip(
                        onClick = { model.navigate(Destination("listings", params = JSONObject().put("category", category.optLong("id")).toString())) },
                        label = { Text(category.text("name")) },
                    )
                }
            }
        }
        items(vip.size, key = { "vip-${vip[it].optLong("id")}" }) { CategoryListingCard(vip[it], model) }
        items(items.size, key = { "item-${items[it].optLong("id")}" }) { CategoryListingCard(items[it], model) }
        if (!model.loading && model.error.isBlank() && items.isEmpty() && vip.isEmpty()) item(key = "empty") {
            NothingFoundItem(MaterialTheme.colorScheme)
        }
        if (model.error.isNotBlank()) item(key = "reload") { CatalogReloadItem(model)(this) }
        if (json.optInt("pages", 1) > model.page) item(key = "more") { CatalogLoadMore(model) }
    }
    if (showSaved.value) SavedSearchSheet(model) { showSaved.value = false }
}

/**
 * The catalog ("listings": search, locality, category, saved searches, listing cards) and the
 * owner's listings ("own-listings": status tabs and owner cards with their actions and
 * statistics). Both page with "Показать ещё".
 */
@Composable
fun CatalogScreen(model: NativeModel, city: String, onCity: () -> Unit) {
    val destination = model.destination
    val content = model.content
    val params = remember(destination.params) { JSONObject(destination.params) }
    val rows = content.rows()
    val showSaved = rememberSaveable(destination) { mutableStateOf(false) }
    var picking by rememberSaveable(destination) { mutableStateOf(false) }
    val idle = !model.loading && model.error.isBlank()
    val now = ownerClock()
    LazyColumn(
        state = rememberCatalogScroll(model, destination),
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (destination.route == "own-listings") {
            val tab = OwnerListingTab.fromParams(params)
            item(key = "title") { Text("Мои объявления", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold) }
            item(key = "tabs") { CatalogTabsItem(tab, model, destination)(this) }
            items(rows.size, key = { rows[it].optLong("id") }) { index -> OwnerListingCard(rows[index], model, now) }
            if (idle && rows.isEmpty()) item(key = "empty") { ProfileCaption(tab.emptyHint) }
        } else {
            val category = params.optLong("category")
            val categoryName = model.categories.firstOrNull { it.optLong("id") == category && category > 0 }?.text("name")
            item(key = "search") { CatalogSearchItem(model, params, city, destination, showSaved)(this) }
            item(key = "filters") {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CatalogCityChip(city, onCity)
                    ListingsMapChip(model, category)
                    if (model.categories.isNotEmpty()) AssistChip(
                        onClick = { picking = true },
                        label = { Text(categoryName ?: "Выберите категорию") },
                        trailingIcon = { Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(18.dp)) },
                    )
                    // Shown once anything besides the category narrows the list; it keeps only the
                    // category.
                    if (params.keys().asSequence().any { it != "category" && it != "page" }) CatalogAllButtonItem(model, params)(this@item)
                }
            }
            content.text("title").takeIf { it.isNotBlank() }?.let { title ->
                item(key = "title") { Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
            }
            items(rows.size, key = { rows[it].optLong("id") }) { index -> CategoryListingCard(rows[index], model) }
            if (idle && rows.isEmpty()) item(key = "empty") { NothingFoundItem(MaterialTheme.colorScheme) }
        }
        if (model.error.isNotBlank()) item(key = "reload") { CatalogReloadItem(model)(this) }
        if (content.optInt("pages", 1) > model.page) item(key = "more") { CatalogLoadMore(model) }
    }
    if (showSaved.value) {
        val criteria = cleanSearchCriteria(params.keys().asSequence().associateWith { params.text(it) })
        val label = criteria.takeIf { it.isNotEmpty() }?.let {
            params.text("q").ifBlank { searchSummary(it, model.categories.associate { c -> c.text("id") to c.text("name") }) }
        }
        SavedSearchSheet(model, label) { showSaved.value = false }
    }
    if (picking) CategoryPicker(
        model.categories,
        { picking = false },
        { id ->
            picking = false
            // A new category starts the list from its first page; the query and sort stay.
            val next = copyJson(params).apply { remove("page"); if (id > 0) put("category", id) else remove("category") }
            model.navigate(destination.copy(params = next.toString()))
        },
        model.categories,
        true,
    )
}

/** The time owner cards measure deadlines against, renewed every minute. */
@Composable
private fun ownerClock(): Instant? {
    val now by produceState<Instant?>(null) {
        while (true) {
            value = Instant.now()
            delay(60_000)
        }
    }
    return now
}

/** Appends the next page; disabled while a load runs. */
@Composable
internal fun CatalogLoadMore(model: NativeModel, enabled: Boolean = !model.loading) {
    OutlinedButton(onClick = { model.loadMore() }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(if (model.loading) "Загружаем…" else "Показать ещё")
    }
}

/** Opens the listings map, narrowed to the category when one is chosen. */
@Composable
private fun ListingsMapChip(model: NativeModel, category: Long) {
    AssistChip(
        onClick = {
            val params = if (category > 0) JSONObject().put("category", category).toString() else "{}"
            model.navigate(Destination("workspace", "map", params = params))
        },
        label = { Text("На карте") },
        leadingIcon = { Icon(Icons.Outlined.Map, null, Modifier.size(18.dp)) },
    )
}

/** Chip with the catalog locality; a tap asks for another one. */
@Composable
internal fun CatalogCityChip(city: String, onCity: () -> Unit) {
    AssistChip(
        onClick = onCity,
        label = { Text(city, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(Icons.Outlined.LocationOn, null, Modifier.size(18.dp)) },
    )
}

/**
 * Catalog search field with suggestions for the typed text. The search runs (onSearch) on the
 * keyboard's search key or on a suggestion, not on every keystroke.
 */
@Composable
internal fun SearchBox(query: String, model: NativeModel, city: String, autoFocus: Boolean, onSearch: (String) -> Unit) {
    var input by rememberSaveable(query) { mutableStateOf(query) }
    var suggestions by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Restarted by every edit, so suggestions are asked for only after typing pauses.
    LaunchedEffect(input, city) {
        suggestions = emptyList()
        if (input.trim() == query.trim()) return@LaunchedEffect
        delay(300)
        suggestions = try {
            model.api.suggestions(input, city)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }
    Column {
        CompactSearchField(
            value = input,
            onValueChange = { input = it.take(100) },
            placeholder = "Поиск объявлений",
            onSearch = { suggestions = emptyList(); onSearch(input.trim()) },
            autoFocus = autoFocus,
        )
        suggestions.map { it.text("query") }.filter { it.isNotBlank() }.distinct().forEach { suggestion ->
            Text(
                suggestion,
                Modifier.fillMaxWidth().clickable { input = suggestion; suggestions = emptyList(); onSearch(suggestion) }.padding(horizontal = 12.dp, vertical = 10.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * List state of a destination's screen that starts where the list was left and remembers its place
 * in the model when the screen goes away.
 */
@Composable
fun rememberCatalogScroll(model: NativeModel, destination: Destination): LazyListState {
    val state = remember(destination) {
        val saved = model.scrollPositions[destination]
        LazyListState(saved?.first ?: 0, saved?.second ?: 0)
    }
    DisposableEffect(destination, state) {
        onDispose { model.scrollPositions[destination] = state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }
    }
    return state
}
