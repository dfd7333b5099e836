/*
 * Draws the store directory, a single store's page and a legal text page with Jetpack Compose,
 * reading the server response in model.content and the route arguments in
 * model.destination.params. Directory rows open the store page by id, and the store page's item
 * cards open the item page. Both lists page the same way: while the response's "pages" exceeds
 * model.page, a button writes page + 1 into the model state and only then calls load(). Search
 * fields write into model.form and reload on the keyboard's search key, while direction tabs
 * navigate to a copy of the destination with new params and no page. The identity, hours, cover,
 * follow and review pieces are shared by both screens.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.input.ImeAction
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Store directory built as one LazyColumn: a header with the search toggle, the direction tabs,
 * one clickable row per store, then an empty-state or load-more item chosen from the model's
 * loading, error and page fields.
 */
@Composable
fun BusinessDirectoryScreen(model: NativeModel) {
  // Plain remember, so the search panel starts closed again after the activity is recreated,
  // unlike the saveable state on the store page.
  var search by remember { mutableStateOf(false) }
  // destination.params must hold a JSON object string, because the JSONObject constructor throws
  // on anything else; it is parsed again on every recomposition.
  val params = JSONObject(model.destination.params)
  // Set by the tabs below; blank means no direction is chosen, and then the selected-direction
  // caption is left out.
  val activeDirection = text(params, "direction")
  LazyColumn(contentPadding = navigationScreenPadding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    item {
      Text(
        "Маркетплейс W906Карат",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    item {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Each caption falls back to a fixed default when its value is blank, so a response
        // without "market" still shows the default title and suffix.
        val title = params.optString("title").takeIf { it.isNotBlank() } ?: "Магазины"
        val market = text(model.content, "market").takeIf { it.isNotBlank() } ?: "с WhatsApp-заказом"
        val description = text(model.content, "description").takeIf { it.isNotBlank() } ?: "Список продавцов"
        Text("$title · $market", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        ProfileCaption(description)
        if (activeDirection.isNotBlank()) ProfileCaption("Выбранное направление: $activeDirection")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          OutlinedButton(onClick = { model.open("Home") }) { Text("На витрину") }
          // One flag both shows the fields below and switches this label between its hide and open
          // forms.
          OutlinedButton(onClick = { search = !search }) { Text("${if (search) "Скрыть" else "Открыть"} поиск и фильтры") }
        }
        if (search) {
          // The three fields are bound to the form keys "market", "city" and "sort"; typing only
          // edits the form, and the list changes when the keyboard's search key reloads.
          NativeApiTextField(model, "market", label = "Поиск по ассортименту, городу или адресу", modifier = Modifier.fillMaxWidth(), minLines = 1)
          Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f, fill = false) lets each of the two fields take up to half of the row, and
            // widthIn then keeps it between 128 and 190 dp.
            NativeApiTextField(
              model,
              "city",
              label = "Город",
              modifier = Modifier.widthIn(min = 128.dp, max = 190.dp).weight(1f, fill = false),
              minLines = 1,
            )
            NativeApiTextField(
              model,
              "sort",
              label = "Порядок",
              modifier = Modifier.widthIn(min = 128.dp, max = 190.dp).weight(1f, fill = false),
              minLines = 1,
            )
          }
        }
      }
      // The divider sits in the same lazy item as the header, so both scroll as one block.
      HorizontalDivider()
    }
    item {
      // The chips can be wider than the screen, so they scroll sideways; "all" is the tab key that
      // stands for no direction.
      Box(Modifier.horizontalScroll(rememberScrollState()), contentAlignment = Alignment.CenterStart) { NativeApiTabs(model, "all") }
    }
    // Keys must be unique in a LazyColumn, which throws on a repeated key; optLong gives 0 when
    // "id" is missing, so two stores without an id would collide.
    items(rows(model.content), key = { it.optLong("id") }) { store ->
      Box(Modifier.fillMaxWidth().clickable(onClickLabel = "Открыть витрину ${store.optString("name")}") { model.open("BusinessScreen", id = store.optInt("id")) }) {
        // The row itself has no click; the surrounding Box opens the store page with the store's
        // id read as an Int.
        StoreListingRow(store)
      }
    }
    // The empty state needs all three conditions, so it stays hidden during the first load and
    // when an error is shown, even though the list is empty then.
    if (!model.loading && model.error.isBlank() && rows(model.content).isEmpty()) {
      item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          Text("Продавцов по такому фильтру пока нет.", fontWeight = FontWeight.SemiBold)
          ProfileCaption("Измените запрос, сбросьте направление или подготовьте документы продавца.")
        }
      }
    }
    // A missing "pages" counts as 1; with pages = 3 the button shows on page 1 and page 2 and
    // disappears once page reaches 3.
    if (model.content.optInt("pages", 1) > model.page) {
      item {
        // Disabled while loading, so a second tap cannot skip a page by incrementing again before
        // the first load finishes.
        OutlinedButton(onClick = { model.setState { put("page", model.page + 1) }; model.load() }, enabled = !model.loading) {
          Text(if (model.loading) "Загружаем…" else "Показать ещё магазины")
        }
      }
    }
  }
}

/**
 * Logo tile, name and verified mark of a store; the rating link and follower count appear only
 * when openReviews is given, so directory rows, which pass none, never show them.
 */
@Composable
private fun BusinessIdentity(store: JSONObject, openReviews: (() -> Unit)? = null) {
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    Surface(
      Modifier.size(60.dp),
      shape = RoundedCornerShape(16.dp),
      color = MaterialTheme.colorScheme.surfaceContainerHigh,
      border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
      // The preview is drawn when present, and the full logo serves as its fallback URL; with
      // neither, the store icon stands in.
      val logo = text(store, "logo_preview").ifBlank { text(store, "logo") }
      if (logo.isNotBlank()) ListingImage(
        logo,
        Modifier.fillMaxSize(),
        ContentScale.Fit,
        contentDescription = "Логотип магазина",
        fallbackUrl = text(store, "logo"),
      )
      else Box(contentAlignment = Alignment.Center) {
        // Placeholder shown only when the store has no logo URL at all.
        Icon(painterResource(R.drawable.ic_store), null, Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary)
      }
    }
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
      Text(text(store, "name"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
      if (store.optBoolean("verified")) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Outlined.CheckCircle, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.primary)
          Text("Реквизиты проверены", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
      }
      if (openReviews != null) {
        store.optJSONObject("review_summary")?.let {
          ShowcaseRatingLink(it, "Открыть отзывы о магазине", openReviews)
        }
        // Checked with has() rather than by value, so a count of zero is still shown while a
        // missing key hides the line.
        if (store.has("followers_count")) ProfileCaption("Подписчики · ${store.optInt("followers_count")}")
      }
    }
  }
}

/**
 * Hours line of a store: nothing when "hours" is blank, a plain caption when the open state is
 * unknown, otherwise a colored open or closed pill followed by the schedule.
 */
@Composable
private fun BusinessHours(store: JSONObject) {
  val hours = text(store, "hours").takeIf { it.isNotBlank() } ?: return
  val colors = MaterialTheme.colorScheme
  // isNull is true both for a missing key and for JSON null, so either case falls back to the
  // plain caption.
  if (store.isNull("is_open")) {
    ProfileCaption(hours)
    return
  }
  val isOpen = store.optBoolean("is_open")
  // A surface with luminance under 0.5 counts as dark and gets the lighter green; a closed store
  // always uses the theme's error color.
  val dark = colors.surface.luminance() < 0.5f
  val statusColor = if (isOpen) Color(if (dark) 0xFF8EDCB3 else 0xFF126742) else colors.error
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    // The pill fill is the status color at 11 percent alpha, with full-strength text and dot on
    // top.
    Surface(shape = CircleShape, color = statusColor.copy(alpha = .11f), contentColor = statusColor) {
      Row(
        Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(Modifier.size(7.dp).background(statusColor, CircleShape))
        Text(if (isOpen) "Открыто" else "Закрыто", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
      }
    }
    // Only the text after the first " · " is shown next to the pill; for "X · 10:00-20:00" that is
    // "10:00-20:00", and with no separator substringAfter returns "", so only an around-the-clock
    // marker is kept.
    val schedule = hours.substringAfter(" · ", "").ifBlank {
      if (hours.contains("круглосуточно", ignoreCase = true)) "Круглосуточно" else ""
    }
    if (schedule.isNotEmpty()) ProfileCaption(schedule)
  }
}

/**
 * Cover banner at a 4:1 aspect ratio; the preview falls back to the full cover, nothing is drawn
 * when both are blank, and decorative drops the content description.
 */
@Composable
private fun BusinessCover(store: JSONObject, decorative: Boolean = false) {
  val cover = text(store, "cover")
  val preview = text(store, "cover_preview").ifBlank { cover }
  if (preview.isNotBlank()) ListingImage(preview, Modifier
    .fillMaxWidth()
    .aspectRatio(4f), ContentScale.Fit, contentDescription = if (!decorative) "Обложка магазина" else null, fallbackUrl = cover, backgroundColor = MaterialTheme.colorScheme.surfaceContainerLow)
}

/**
 * Store header card: cover, identity with reviews enabled, hours, direction list, then the
 * caller's actions slot at the bottom.
 */
@Composable
internal fun StoreHero(store: JSONObject, openReviews: () -> Unit, actions: @Composable () -> Unit) {
  val colors = MaterialTheme.colorScheme
  // A missing "directions" array gives zero iterations, and blank entries are filtered out, so
  // ["a", "", "b"] is shown as "a · b".
  val directions = buildList {
    val directionRows = store.optJSONArray("directions")
    for (index in 0 until (directionRows?.length() ?: 0)) add(directionRows?.optString(index).orEmpty())
  }.filter { it.isNotBlank() }
  Surface(shape = RoundedCornerShape(20.dp), color = colors.surface, border = BorderStroke(1.dp, colors.outlineVariant)) {
    Column {
      BusinessCover(store)
      Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        BusinessIdentity(store, openReviews)
        BusinessHours(store)
        if (directions.isNotEmpty()) ProfileCaption(directions.joinToString(" · "))
        actions()
      }
    }
  }
}

/**
 * Single store page as a lazy grid; nothing is drawn when the response has no "store" object, and
 * every item except the listing cards spans the full row.
 */
@Composable
fun BusinessScreen(model: NativeModel) {
  val content = model.content
  val store = content.optJSONObject("store") ?: return
  val storeId = store.optLong("id")
  val configuration = LocalConfiguration.current
  val recognition = rows(content, "awards")
  val listings = rows(content)
  // Saveable and keyed by the store id, so the expanded description survives recreation but resets
  // when another store is shown.
  var expanded by rememberSaveable(storeId) { mutableStateOf(false) }
  val description = text(store, "description")
  // Set once the collapsed description no longer fits its line limit
  var overflowing by remember(storeId, description) { mutableStateOf(false) }
  val address = text(store, "address")
  // Two columns up to a 700 dp screen width and three above it, so a 600 dp screen gets 2 and an
  // 800 dp screen gets 3.
  LazyVerticalGrid(
    columns = GridCells.Fixed(if (configuration.screenWidthDp <= 700) 2 else 3),
    contentPadding = navigationScreenPadding(16.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    item(key = "store", span = { GridItemSpan(maxLineSpan) }) {
      // The review panel flag is set both by the outlined button and by the rating link, which
      // only opens the panel and never closes it.
      var conversing by remember { mutableStateOf(false) }
      StoreHero(store, openReviews = { conversing = true }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
          // The chat button is enabled only when the response sets "store_chat_available"; the
          // store and the response's chat token are handed to openStoreChat.
          Button(
            onClick = { model.openStoreChat(store, text(content, "store_chat_token")) },
            enabled = content.optBoolean("store_chat_available"),
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 12.dp),
          ) {
            Icon(painterResource(R.drawable.ic_whatsapp), null, Modifier.size(20.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp)); Text("Написать в WhatsApp")
          }
          OutlinedButton(onClick = { conversing = !conversing }, modifier = Modifier.fillMaxWidth()) {
            Text(if (conversing) "Скрыть отзывы" else "Отзывы")
          }
          store.optJSONObject("follow")?.let {
            NativeFollowControl(model, it, Modifier.fillMaxWidth().heightIn(max = 62.dp), includeStatus = true)
          }
          // The store id is narrowed with toInt, which keeps only the low 32 bits of the Long, and
          // the total count from the response drives the panel's all-reviews link.
          if (conversing) NativeReviewPanel(model, "store", store.optLong("id").toInt(), dialog = false, autoload = true, totalCount = content.optInt("feedback_total"))
        }
      }
    }
    // The about card exists only when there is a description or an address.
    if (description.isNotBlank() || address.isNotBlank()) item(key = "about", span = { GridItemSpan(maxLineSpan) }) {
      Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
          Text("О магазине", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          if (description.isNotBlank()) {
            // Collapsed to 4 lines; the layout callback only ever sets overflowing to true, so
            // after expanding, when nothing overflows any more, the collapse button stays visible.
            Text(
              description,
              maxLines = if (expanded) Int.MAX_VALUE else 4,
              overflow = TextOverflow.Ellipsis,
              onTextLayout = { if (it.hasVisualOverflow) overflowing = true },
            )
            if (overflowing) TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Свернуть" else "Показать полностью") }
          }
          if (address.isNotBlank()) ProfileCaption(address)
        }
      }
    }
    // At most the first three awards are shown, and mergeDescendants gives the whole row a single
    // spoken description.
    if (recognition.isNotEmpty()) item(key = "awards-$storeId", span = { GridItemSpan(maxLineSpan) }) {
      Row(
        Modifier.horizontalScroll(rememberScrollState()).semantics(mergeDescendants = true) { contentDescription = "Награды и подписка «Карат». Свайп — перейти" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        recognition.take(3).forEach { StoreRecognitionBadge(it) }
      }
    }
    item(key = "listings-title", span = { GridItemSpan(maxLineSpan) }) {
      Column {
        Text("Украшения магазина", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Откройте позицию, чтобы узнать цену, материалы и передать номер украшения в магазин в WhatsApp.", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
    // Keys come from listing ids, so the same uniqueness rule as in the directory applies; padding
    // comes before shadow and clickable, so the shadow and the tap area both stay inside the
    // padding.
    items(listings, key = { it.optLong("id") }) { listing ->
      StoreListingCard(
        listing,
        Modifier
          .fillMaxWidth()
          .heightIn(min = 244.dp)
          .padding(vertical = 5.dp)
          .shadow(2.dp, RoundedCornerShape(18.dp))
          .clickable { model.open("ItemScreen", id = listing.optInt("id")) },
      )
    }
    // Same three-way check as the directory, so the empty state never shows during a load or next
    // to an error.
    if (!model.loading && model.error.isBlank() && listings.isEmpty()) {
      item(span = { GridItemSpan(maxLineSpan) }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          Text("Опубликованных позиций пока нет.", fontWeight = FontWeight.SemiBold)
          ProfileCaption("Откройте полную витрину или напишите продавцу, чтобы узнать точное наличие.")
        }
      }
    }
    // Same paging rule as the directory: a missing "pages" means 1, and the button stays until
    // page reaches it.
    if (content.optInt("pages", 1) > model.page) item(span = { GridItemSpan(maxLineSpan) }) {
      OutlinedButton(onClick = { model.setState { put("page", model.page + 1) }; model.load() }, enabled = !model.loading) {
        Text(if (model.loading) "Загружаем…" else "Показать ещё украшения")
      }
    }
  }
}

/**
 * Legal text page: the title, an optional update caption, then one paragraph per line of "body".
 */
@Composable
fun LegalScreen(model: NativeModel) = LazyColumn(contentPadding = navigationScreenPadding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
  item { Text(text(model.content, "title"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
  if (text(model.content, "updated_at").isNotBlank()) item { ProfileCaption("Обновлено · ${text(model.content, "updated_at")}") }
  // Splitting on '\n' and dropping blank pieces turns "A\n\nB" into two paragraphs without an
  // empty one between them.
  val paragraphs = text(model.content, "body").split('\n').filter(String::isNotBlank)
  items(paragraphs) { paragraph -> Text(paragraph, style = MaterialTheme.typography.bodyLarge) }
}

/**
 * Text field bound to one value of the page's form. Editing keeps the value; the keyboard's search
 * key loads the page again with the form, so the list follows the new value.
 */
@Composable
internal fun NativeApiTextField(model: NativeModel, key: String, label: String, modifier: Modifier = Modifier, minLines: Int = 1) {
  // Reads its value from the form on each recomposition, so the field shows whatever the model
  // holds after edit.
  OutlinedTextField(
    value = text(model.form, key),
    onValueChange = { model.edit(key, it.take(200)) },
    modifier = modifier,
    enabled = !model.working,
    label = { Text(label) },
    singleLine = minLines <= 1,
    minLines = minLines,
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    keyboardActions = KeyboardActions(onSearch = { model.edit(key, text(model.form, key), reload = true) }),
  )
}

/**
 * Direction tabs of the page ("tabs" rows with key and label). The chosen one goes into the params
 * as "direction"; allKey stands for no direction.
 */
@Composable
internal fun NativeApiTabs(model: NativeModel, allKey: String) {
  // Parsed fresh on every recomposition, so the apply in the click handler below changes a copy,
  // never the destination itself.
  val params = JSONObject(model.destination.params)
  // With no "direction" param, the allKey tab counts as selected.
  val current = text(params, "direction").ifBlank { allKey }
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    rows(model.content, "tabs").forEach { tab ->
      val key = text(tab, "key")
      // Tapping the selected tab does nothing; any other tab removes "page" so the new list starts
      // without a page, and the allKey tab removes "direction" instead of storing it.
      FilterChip(
        selected = key == current,
        onClick = {
          if (key != current) model.navigate(model.destination.copy(params = params.apply { remove("page"); if (key == allKey) remove("direction") else put("direction", key) }.toString()))
        },
        enabled = !model.loading,
        label = { Text(text(tab, "label")) },
      )
    }
  }
}

/** One store of the directory: its identity, hours and address. */
@Composable
internal fun StoreListingRow(store: JSONObject) {
  // Identity is drawn without a reviews callback, so rows show no rating link or followers.
  Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      BusinessIdentity(store)
      BusinessHours(store)
      // The address is passed explicitly and is drawn only when it is not blank.
      if (text(store, "address").isNotBlank()) BusinessAddress(store, text(store, "address"))
    }
  }
}

/** Follow or unfollow the store the follow block belongs to; includeStatus adds the block's status line. */
@Composable
internal fun NativeFollowControl(model: NativeModel, follow: JSONObject, modifier: Modifier = Modifier, includeStatus: Boolean = false) {
  // The id falls back to the destination's id when the follow block has none; which button is
  // drawn depends only on "following", and both are disabled while the model is working.
  val following = follow.optBoolean("following")
  val id = follow.optLong("id", model.destination.id)
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    if (following) OutlinedButton(onClick = { model.followStore(id, false) }, modifier = modifier, enabled = !model.working) { Text("Вы подписаны") }
    else Button(onClick = { model.followStore(id, true) }, modifier = modifier, enabled = !model.working) { Text("Подписаться") }
    if (includeStatus && text(follow, "status").isNotBlank()) ProfileCaption(text(follow, "status"))
  }
}

/**
 * Reviews of a store shown in place: the first page is loaded when the panel opens (autoload) and
 * the full list is one tap away. A failed load offers a retry.
 */
@Composable
internal fun NativeReviewPanel(model: NativeModel, kind: String, id: Int, dialog: Boolean = false, autoload: Boolean = true, totalCount: Int = 0) {
  // Null means the reviews are not loaded yet; all three states are keyed by kind and id, so they
  // reset when another store is shown.
  var reviews by remember(kind, id) { mutableStateOf<List<JSONObject>?>(null) }
  var failed by remember(kind, id) { mutableStateOf(false) }
  // Zero means idle and nothing is fetched; every increment restarts the effect below, which is
  // how both the retry and the manual open work.
  var attempt by remember(kind, id) { mutableIntStateOf(if (autoload) 1 else 0) }
  LaunchedEffect(kind, id, attempt) {
    if (attempt == 0) return@LaunchedEffect
    failed = false
    // The request always asks for page 1, and only the first three rows it returns are drawn.
    reviews = try {
      rows(model.api.call("native.public", JSONObject().put("section", "business-reviews").put("id", id).put("page", 1), token = model.token))
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      failed = true
      null
    }
  }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    val loaded = reviews
    // Branch order matters: a failure wins over everything else, then the idle state, then the
    // spinner while reviews is still null.
    when {
      failed -> {
        ProfileCaption("Не удалось загрузить отзывы.")
        TextButton(onClick = { attempt += 1 }) { Text("Повторить") }
      }
      attempt == 0 -> TextButton(onClick = { attempt = 1 }) { Text("Отзывы") }
      loaded == null -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
      loaded.isEmpty() -> ProfileCaption("Пока нет отзывов")
      else -> loaded.take(3).forEach { BusinessReviewCard(it) }
    }
    // The all-reviews link appears only when a positive total is given, whatever the panel has
    // loaded.
    if (totalCount > 0) TextButton(onClick = { model.navigate(Destination("workspace", "business-reviews", id.toLong())) }) { Text("Все отзывы · $totalCount") }
  }
}

/** One award of the store: its picture and title. */
@Composable
internal fun StoreRecognitionBadge(award: JSONObject) {
  // Pill-shaped badge whose image is left out when the award has no "image".
  Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      if (text(award, "image").isNotBlank()) ListingImage(text(award, "image"), Modifier.size(22.dp), ContentScale.Fit, backgroundColor = Color.Transparent)
      Text(text(award, "title"), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
  }
}

/** A store item in the grid: photo, price and title. The caller's modifier carries the click. */
@Composable
internal fun StoreListingCard(listing: JSONObject, modifier: Modifier = Modifier) {
  Surface(modifier, shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
    Column {
      // Square thumbnail whose spoken description is the listing title.
      ListingImage(listingPhoto(listing), Modifier.fillMaxWidth().aspectRatio(1f), thumbnail = true, contentDescription = text(listing, "title"))
      Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(listingPrice(listing), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(text(listing, "title"), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
      }
    }
  }
}

/** The store's address with a place mark. */
@Composable
internal fun BusinessAddress(store: JSONObject, address: String) {
  // When the given address is blank, the store's own "address" is used instead.
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Outlined.LocationOn, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    ProfileCaption(address.ifBlank { text(store, "address") })
  }
}

/** Hero actions of the other store page version: the store's action row. */
internal class BusinessScreenStoreHeroContent(
  private val store: JSONObject,
  private val content: JSONObject,
  private val model: NativeModel,
) {
  /**
   * Keeps the store, the response and the model, so calling an instance renders the store's
   * actions with the response's "services" rows.
   */
  @Composable
  operator fun invoke() {
    BusinessActions(store, rows(content, "services"), model)
  }
}

