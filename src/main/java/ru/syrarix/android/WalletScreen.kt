/*
 * Builds the wallet screen from the JSON payload in NativeModel. The screen shows a balance card,
 * action and settings items, a 30-day summary, a filter item, the operations list, an empty state
 * and a load-more item. Filters live in the destination's params JSON rather than local state. Any
 * change to them goes through walletNavigate, which writes a fresh params object and navigates to
 * a new wallet destination, and that rebuilds every remembered value keyed on it. Tapping an
 * operation stores it in a selection that opens a details bottom sheet, and each sheet action
 * clears that selection before it runs. Amount colours come from operationColor, which is keyed by
 * sign.
 */
package ru.syrarix.android

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Keys are the values used for the wallet_period param; "all" is the key that walletNavigate drops
 * from params.
 */
internal val historyPeriods = mapOf("all" to "Всё время", "30" to "30 дней", "90" to "90 дней")

@Composable
fun WalletScreen(model: NativeModel) {
    val root = model.content
    val entries = root.rows()
    // Keyed on the raw params string, so the JSON is parsed again only when a navigation changes
    // the params.
    val params = remember(model.destination.params) { JSONObject(model.destination.params) }
    // "all" is passed as the second argument to text; it is the same value that walletNavigate
    // leaves out when it builds params.
    val flow = params.text("wallet_flow", "all")
    val period = params.text("wallet_period", "all")
    val search = params.text("wallet_q")
    val listing = params.optLong("listing")
    val hasSummary = root.has("summary")
    // The draft search text survives recomposition and saved state, but it resets to the applied
    // wallet_q whenever a navigation brings a different search.
    val query = rememberSaveable(search) { mutableStateOf(search) }
    // Held locally and passed to the filter item as periodsOpen, so opening it never touches the
    // destination params.
    val searching = remember { mutableStateOf(false) }
    // Keyed on the destination, so any navigation drops a details sheet that is still open.
    val selected = remember(model.destination) { mutableStateOf<JSONObject?>(null) }
    val focus = LocalFocusManager.current
    val state = rememberCatalogScroll(model, model.destination)
    LazyColumn(
        state = state,
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Кошелёк", style = MaterialTheme.typography.headlineSmall) }
        // The empty state below also requires balance, so a payload without it shows neither the
        // card nor the empty note.
        if (root.has("balance")) item { WalletBalance(root) }
        item { WalletScreenActionsItem(model) }
        item { WalletScreenSettingsGroup(model) }
        root.optJSONObject("summary")?.let { summary ->
            item { WalletSummary(summary) }
        }
        item {
            WalletScreenFilterItem(
                canFilter = hasSummary,
                listing = listing,
                flow = flow,
                period = period,
                appliedQuery = search,
                focus = focus,
                model = model,
                query = query,
                periodsOpen = searching,
            )
        }
        // Rows are keyed by their id, so appended pages leave already-shown rows in place.
        items(entries, key = { it.optLong("id") }) { entry ->
            WalletEntry(entry) { selected.value = entry }
        }
        // The message depends on the applied search, not the draft in the field. A typed but
        // unsubmitted query still shows the "no changes yet" wording.
        if (!model.loading && model.error.isEmpty() && root.has("balance") && entries.isEmpty()) {
            item {
                NativeEmptyState(
                    R.drawable.kd_message_empty,
                    if (search.isEmpty()) "Баланс пока не менялся" else "Операции не найдены",
                )
            }
        }
        // A missing "pages" counts as 1. For example, pages 3 and page 2 shows the load-more item,
        // while page 3 hides it.
        if (root.optInt("pages", 1) > model.page) item { CatalogLoadMore(model) }
    }
    // The selection is read after the list, so the sheet is composed on top of it and closes as
    // soon as the selection becomes null.
    val entry = selected.value
    if (entry != null) WalletEntryDetails(
        entry = entry,
        onDismiss = { selected.value = null },
        onOpen = { destination -> selected.value = null; model.navigate(destination) },
        onListingHistory = { id ->
            selected.value = null
            walletNavigate(flow, period, search, listing, focus, model, nextFlow = "all", q = "", listingId = id)
        },
    )
}

// Opens the wallet with the given filters; "all" and empty values are left out of the params.
internal fun walletNavigate(
    flow: String,
    period: String,
    search: String,
    listing: Long,
    focus: FocusManager,
    model: NativeModel,
    nextFlow: String = flow,
    nextPeriod: String = period,
    q: String = search,
    listingId: Long = listing,
) {
    // Starts from an empty object, so only non-default filters reach the destination. For example,
    // nextFlow "all", nextPeriod "30", q "  abc " and listingId 0 give
    // {"wallet_period":"30","wallet_q":"abc"}.
    val params = JSONObject()
    if (nextFlow != "all") params.put("wallet_flow", nextFlow)
    if (nextPeriod != "all") params.put("wallet_period", nextPeriod)
    if (q.trim().isNotEmpty()) params.put("wallet_q", q.trim())
    if (listingId > 0) params.put("listing", listingId)
    // The search field loses focus before the screen is replaced.
    focus.clearFocus()
    model.navigate(Destination("wallet", params = params.toString()), real = true)
}

@Composable
internal fun WalletBalance(params: JSONObject) {
    val colors = MaterialTheme.colorScheme
    val foreground = colors.onPrimaryContainer
    val divider = foreground.copy(alpha = 0.18f)
    // The diagonal gradient runs from surface blended 60% toward primaryContainer, through
    // primaryContainer, to primaryContainer blended 10% toward primary.
    val brush = Brush.linearGradient(listOf(lerp(colors.surface, colors.primaryContainer, 0.60f), colors.primaryContainer, lerp(colors.primaryContainer, colors.primary, 0.10f)))
    Surface(shape = MaterialTheme.shapes.extraLarge, color = colors.primaryContainer, contentColor = colors.onSurface, border = BorderStroke(1.dp, colors.primary.copy(alpha = .18f))) {
        Box(Modifier.fillMaxWidth().background(brush)) {
            Canvas(Modifier.matchParentSize()) {
                // The rings share a centre 91% across and 25% down the card, with radii of 0.34,
                // 0.52 and 0.70 of the smaller side. On a 300×150 px card that gives a centre of
                // (273, 37.5) and radii of 51, 78 and 105 px.
                val center = Offset(size.width * 0.91f, size.height * 0.25f)
                listOf(0.34f, 0.52f, 0.70f).forEach { scale ->
                    drawCircle(color = colors.primary.copy(alpha = .12f), radius = size.minDimension * scale, center = center, style = Stroke(width = 1.dp.toPx()))
                }
            }
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Доступно", style = MaterialTheme.typography.labelLarge, color = foreground)
                        Text("${money(params.text("balance"))} KD", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                    }
                    // A decorative empty circle with no content.
                    Surface(Modifier.size(42.dp), shape = CircleShape, color = colors.surface.copy(alpha = .50f), contentColor = foreground, border = BorderStroke(1.dp, colors.primary.copy(alpha = .24f))) {}
                }
                params.optJSONObject("sources")?.let { sources ->
                    HorizontalDivider(color = divider)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Paid and bonus amounts sit in equal-weight columns, in that order.
                        for ((key, title) in listOf("paid" to "Оплаченные", "bonus" to "Бонусные")) Column(Modifier.weight(1f)) {
                            Text(title, style = MaterialTheme.typography.labelMedium, color = foreground)
                            Text("${money(sources.text(key))} KD", fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // The reconciliation line appears only when unclassified reads as a positive
                    // long. Zero, a missing key or a non-numeric value hides it.
                    if (sources.optLong("unclassified") > 0) Text("На сверке: ${money(sources.text("unclassified"))} KD", style = MaterialTheme.typography.labelMedium, color = foreground)
                }
                // org.json's isNull is true both for a missing key and for an explicit null, so
                // either case hides the VIN row.
                if (!params.isNull("vin_credits")) {
                    HorizontalDivider(color = divider)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Осталось VIN-проверок", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = foreground)
                        Text(money(params.text("vin_credits")), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

// Sign -1 is red, 1 is green, anything else is neutral; shades depend on a dark surface.
@Composable
private fun operationColor(amount: Int): Color {
    // A surface luminance below 0.4 counts as a dark theme and selects the lighter red and green.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.4f
    return when (amount) {
        -1 -> Color(if (dark) 0xFFFFA99F else 0xFFB33835)
        1 -> Color(if (dark) 0xFF87DFB8 else 0xFF157251)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

@Composable
internal fun WalletSummary(summary: JSONObject) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("За 30 дней", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The third value of each triple is the sign passed to operationColor: incoming is
                // green, outgoing is red, and the operation count is neutral. Outgoing gets a
                // minus-sign character in front of the text from money.
                listOf(
                    Triple("Начислено", "+${money(summary.text("incoming"))} KD", 1),
                    Triple("Списано", "−${money(summary.text("outgoing"))} KD", -1),
                    Triple("Операций", money(summary.text("operations")), 0),
                ).forEach { (title, value, sign) ->
                    Column(Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.labelMedium)
                        Text(value, color = operationColor(sign), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * ifBlank treats whitespace-only values as missing. The title falls back to the reason and then to
 * the fixed label.
 */
internal fun operationTitle(entry: JSONObject): String = entry.text("title").ifBlank { entry.text("reason").ifBlank { "Операция" } }

@Composable
internal fun WalletEntry(entry: JSONObject, onClick: () -> Unit) {
    val amount = entry.optLong("amount")
    // compareTo with 0 gives the sign that operationColor matches against -1 and 1. A zero amount
    // gets the neutral colour.
    val tint = operationColor(amount.compareTo(0))
    val vinPrize = entry.text("kind") == "fortune_vin_report"
    // && binds tighter than ||, so a coupon counts as a bump only when its title's first word is
    // "Поднятие". A bump service or the promotion_bump kind is enough on its own.
    val promotionBump = entry.text("service") == "bump" || entry.text("kind") == "promotion_bump" ||
        entry.text("kind") == "promotion_coupon" && operationTitle(entry).substringBefore(' ') == "Поднятие"
    // The bump check comes first, so a bump with a nonzero amount still gets the raise icon rather
    // than the arrow.
    @DrawableRes val icon = when {
        promotionBump -> R.drawable.ic_promotion_raise
        amount != 0L -> R.drawable.ic_wallet_diagonal_arrow
        else -> R.drawable.kd_chat_document
    }
    OutlinedCard(onClick, Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(35.dp).background(if (promotionBump) MaterialTheme.colorScheme.primary.copy(alpha = .12f) else tint.copy(alpha = .12f), CircleShape), contentAlignment = Alignment.Center) {
                // Positive amounts turn the diagonal arrow by 180°; bump icons are never turned.
                Icon(painterResource(icon), contentDescription = null, Modifier.size(20.dp).rotate(if (!promotionBump && amount > 0) 180f else 0f), tint = if (promotionBump) MaterialTheme.colorScheme.primary else tint)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(operationTitle(entry), style = MaterialTheme.typography.titleSmall)
                Text(displayDate(entry.text("created_at")), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The receipt note appears only when the nested payment reports an issued receipt.
                // A missing payment yields null and fails the comparison.
                if (entry.optJSONObject("payment")?.text("receipt_state") == "issued") Text("Чек готов", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
            // A VIN prize always shows "+1 VIN" whatever its amount. Otherwise "+" is added only
            // to positive amounts, and negative ones keep the minus from the amount text.
            Text(if (vinPrize) "+1 VIN" else "${if (amount > 0) "+" else ""}${money(entry.text("amount"))} KD", color = if (vinPrize) MaterialTheme.colorScheme.primary else tint, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun WalletEntryDetails(entry: JSONObject, onDismiss: () -> Unit, onOpen: (Destination) -> Unit, onListingHistory: (Long) -> Unit) {
    val amount = entry.optLong("amount")
    val balance = entry.optLong("balance_after")
    val listingId = entry.optLong("listing_id")
    val payment = entry.optJSONObject("payment")
    val vinPrize = entry.text("kind") == "fortune_vin_report"
    val rows = buildList {
        // The direction is carried by the label, so the leading minus is stripped from the amount
        // text.
        if (vinPrize) add("Зачислена" to "1 VIN-проверка") else add((if (amount < 0) "Списано" else "Зачислено") to "${money(entry.text("amount").removePrefix("-"))} KD")
        if (!entry.isNull("balance_after")) {
            // The earlier balance is derived as balance_after minus amount. For example,
            // balance_after 150 with amount -50 gives 200 before the operation.
            add("Баланс до операции" to "${money((balance - amount).toString())} KD")
            add("Баланс после операции" to "${money(balance.toString())} KD")
        }
        // The listing title and "№id" are joined with a dot. A blank title leaves only the number.
        if (listingId > 0) add("Объявление" to listOf(entry.text("listing_title"), "№$listingId").filter(String::isNotBlank).joinToString(" · "))
        // The discount needs both prices. For example, price_full 100 and price_paid 80 gives a
        // discount of 20 KD.
        if (!entry.isNull("price_full") && !entry.isNull("price_paid")) {
            add("Стоимость услуги" to "${money(entry.text("price_full"))} KD")
            add("Скидка" to "${money((entry.optLong("price_full") - entry.optLong("price_paid")).toString())} KD")
        }
        if (entry.text("coupon_title").isNotBlank()) add("Купон" to entry.text("coupon_title"))
        // Each service date row is added only when its text is non-blank, in the listed order.
        listOf(
            "service_starts_at" to "Начало услуги",
            "service_ends_at" to "Окончание услуги",
            "extended_publication_end" to "Объявление продлено до",
        ).forEach { (key, title) -> entry.text(key).takeIf(String::isNotBlank)?.let { add(title to displayDate(it)) } }
    }
    AppBottomSheet(onDismiss) {
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { WalletEntryTitleItem(entry) }
            items(rows.size) { index -> WalletEntryDetailsItem(rows, index) }
            // The reason is shown separately only when it differs from the displayed title. This
            // avoids repeating it when the title itself fell back to the reason.
            if (entry.text("reason").isNotBlank() && entry.text("reason") != operationTitle(entry)) item { Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHighest) { Text(entry.text("reason"), Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
            // The payment button needs a non-blank payment id. The safe call makes a missing
            // payment fail the check.
            if (payment?.text("id")?.isNotBlank() == true) item {
                FilledTonalButton({ onOpen(paymentPage(payment.text("id"))) }, Modifier.fillMaxWidth()) {
                    Icon(painterResource(R.drawable.ic_payment_card), contentDescription = null)
                    Text("Платёж и чек")
                }
            }
            if (vinPrize) item { FilledTonalButton({ onOpen(Destination("workspace", "fortune")) }, Modifier.fillMaxWidth()) { Text("Попытать удачу") } }
            // This opens a different listing from listing_id, and only when available_listing_id
            // is positive.
            if (entry.optLong("available_listing_id") > 0) item {
                Button({ onOpen(Destination("listing", id = entry.optLong("available_listing_id"))) }, Modifier.fillMaxWidth()) {
                    Icon(painterResource(R.drawable.kd_available_listing), contentDescription = null)
                    Text("Открыть объявление")
                }
            }
            // The callback clears the selection and re-navigates the wallet filtered to this
            // listing.
            if (listingId > 0) item { OutlinedButton({ onListingHistory(listingId) }, Modifier.fillMaxWidth()) { Text("Вся история объявления") } }
        }
    }
}

/** A centred note for an empty list: a picture above its title. */
@Composable
internal fun NativeEmptyState(@DrawableRes icon: Int, title: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(painterResource(icon), contentDescription = null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    }
}
