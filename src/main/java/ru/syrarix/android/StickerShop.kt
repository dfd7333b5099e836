/*
 * Parses the server sticker catalog from JSON and shows it as a full-screen shop dialog where
 * packs can be browsed, searched, opened and bought. StickerShopScreen starts
 * model.loadStickerCatalog on entry and on each retry. It reads model.stickerCatalog and renders
 * one of four views: a spinner, an error card, the selected pack, or the root list with balance,
 * filter and pack cards. Search queries and sticker titles pass through the same normalization, so
 * terms are compared on lowercase text with ё folded to е. Buying goes through a confirmation
 * dialog that calls model.purchaseStickerPack and then reloads the catalog, holding a busy flag
 * that disables navigation and buttons in the meantime.
 */
package ru.syrarix.android

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Bundled drawable stickers used as fallback art on the balance card. stickerShopBalanceArt keeps
 * only the first of them when the "turbo" pack is available, and both otherwise.
 */
private val shopIllustrations = listOf(
    ChatSticker(R.drawable.kd_chat_sticker_mascot_06, "Спасибо!", "Лисёнок"),
    ChatSticker(R.drawable.kd_chat_sticker_garage_11, "Спасибо!", "Гараж"),
)

// Пары «набор — стикер» для превью на карточке баланса.
private val shopBalancePicks = listOf(
    "turbo" to "02",
    "raccoon" to "05",
    "capybara" to "08",
)

/**
 * Splits a normalized query into search terms. Each maximal run of letters or digits is one term,
 * so spaces, hyphens and punctuation only separate terms and never take part in matching.
 */
private val stickerSearchWord = Regex("[\\p{L}\\p{N}]+")

// Цвет фона карточки для известных наборов.
private val stickerPackTints = mapOf(
    "turbo" to Color(0xFF5966D8),
    "raccoon" to Color(0xFFB5596F),
    "capybara" to Color(0xFFDE834B),
    "winter" to Color(0xFF38956A),
    "owl" to Color(0xFF8752B3),
    "beaver" to Color(0xFF219A98),
    "cat" to Color(0xFFC29A23),
    "courier" to Color(0xFF789E36),
    "robot" to Color(0xFF2F8CBA),
    "cloud" to Color(0xFFB961B0),
    "penguin" to Color(0xFF397EAC),
    "frog" to Color(0xFF739B3D),
    "coffee" to Color(0xFFBB6750),
    "gecko" to Color(0xFF8A61BC),
    "seal" to Color(0xFF4D9C9F),
    "bear" to Color(0xFFAC832A),
)

/**
 * Builds a StickerShopCatalog from the response object, keeping only packs and stickers that carry
 * every required field. A sticker needs a non-blank id and title, plus an art URL that
 * approvedPhotoUrl accepts and whose path is exactly the sticker art endpoint; otherwise it is
 * skipped. A pack needs a non-blank id and title.
 */
fun JSONObject.stickerShopCatalog(): StickerShopCatalog {
    val packs = rows(this, "packs").mapNotNull { pack ->
        val id = text(pack, "id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val title = text(pack, "title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // The ifEmpty at the end of this chain returns null from the outer lambda. As a result,
        // mapNotNull discards the whole pack when none of its stickers survive, instead of showing
        // it empty.
        val stickers = rows(pack, "stickers").mapNotNull { sticker ->
            val stickerId = text(sticker, "id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val stickerTitle = text(sticker, "title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Принимаем только ссылки на арт стикеров.
            val url = approvedPhotoUrl(text(sticker, "url"))
                ?.takeIf { Uri.parse(it).path == "/mobile-sticker-art.php" } ?: return@mapNotNull null
            // Each sticker stores its pack title and a PremiumStickerId that pairs the pack id
            // with its own id, which stickerShopBalanceArt later compares against the preview
            // pick. animated stays null when the key is absent, so a missing flag is distinct from
            // an explicit false.
            ChatSticker(
                0,
                title = stickerTitle,
                pack = title,
                remoteArt = url,
                premium = PremiumStickerId(id, stickerId),
                animated = sticker.takeIf { it.has("animated") }?.optBoolean("animated"),
            )
        }.ifEmpty { return@mapNotNull null }
        // optLong yields 0 for a missing price, and takeIf maps 0 or any negative value to null. A
        // null price means no price badge and no buy button.
        StickerShopPack(
            id = id,
            title = title,
            description = text(pack, "description"),
            price = pack.optLong("price").takeIf { it > 0 },
            owned = pack.optBoolean("owned"),
            forSale = pack.optBoolean("for_sale"),
            stickers = stickers,
        )
    }
    // Top-level flags default to false when their keys are missing. A negative balance is clamped,
    // so -50 becomes 0.
    return StickerShopCatalog(
        enabled = optBoolean("enabled"),
        canPurchase = optBoolean("can_purchase"),
        adult = optBoolean("adult"),
        balance = optLong("balance").coerceAtLeast(0),
        packs = packs,
    )
}

/**
 * Normalizes text for case-insensitive matching: lowercase with the root locale, then ё to е. For
 * example, "Ёжик" and "ежик" both become "ежик".
 */
private fun stickerSearchText(value: String): String =
    value.lowercase(Locale.ROOT).replace('ё', 'е')

// Пустой список: набор подходит целиком по названию или описанию; null: совпадений нет.
private fun StickerShopPack.matchingStickers(
    terms: List<String>,
): List<ChatSticker>? {
    // Title and description are joined with a space. Since terms never contain spaces, a term
    // cannot match across the end of the title and the start of the description.
    val haystack = stickerSearchText("$title $description")
    // An empty terms list also lands here, because all() is true for no elements, so every pack
    // then matches as a whole.
    if (terms.all(haystack::contains)) return emptyList()
    // Otherwise each term may be satisfied either by the pack text or by the sticker title. With
    // terms ["енот", "спасибо"], a sticker titled "Спасибо" in a pack titled "Енот" matches, while
    // the pack text alone does not. An empty filter result becomes null, which drops the pack from
    // the results.
    return stickers.filter { sticker ->
        val title = stickerSearchText(sticker.title)
        terms.all { it in haystack || it in title }
    }.takeIf(List<ChatSticker>::isNotEmpty)
}

/**
 * Picks up to two stickers for the balance card. Remote picks from the configured pairs come
 * first, then bundled illustrations fill any gap.
 */
private fun stickerShopBalanceArt(
    packs: List<StickerShopPack>,
): List<ChatSticker> {
    // Only packs that are for sale or already owned can supply art; all others are treated as
    // absent.
    val byId = packs.filter { it.forSale || it.owned }.associateBy { it.id }
    val remote = shopBalancePicks.mapNotNull { (packId, stickerId) ->
        val stickers = byId[packId]?.stickers.orEmpty()
        // Prefers the sticker whose premium id equals the pick and falls back to the pack's first
        // sticker. A missing pack yields an empty list, so firstOrNull is null and mapNotNull
        // skips it.
        stickers.find { it.premium?.sticker == stickerId } ?: stickers.firstOrNull()
    }
    // With only "turbo" available, remote holds one sticker and local holds one illustration,
    // giving two. With no picked pack available, remote is empty and both illustrations are shown.
    // With "turbo" and "raccoon", the two remote stickers fill the result and take(2) drops the
    // illustration.
    val local = if (byId.containsKey("turbo")) shopIllustrations.take(1) else shopIllustrations
    return (remote + local).take(2)
}

/**
 * Navigation is state-driven: an empty selectedPackId means the root list, and a non-empty one
 * opens that pack if the current catalog contains it. The catalog itself lives in
 * model.stickerCatalog, so this screen triggers loads and purchases and reads the catalog on each
 * composition. The opt-in is needed for FlowRow in the pack view.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StickerShopScreen(model: NativeModel, onClose: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // These four values are kept through rememberSaveable and survive configuration changes. The
    // state below uses plain remember and resets when the screen is recreated.
    var selectedPackId by rememberSaveable { mutableStateOf("") }
    var reloadKey by rememberSaveable { mutableStateOf(false) }
    var searching by rememberSaveable { mutableStateOf(false) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Kept as a State object because stickerShopFilterItem receives the state itself. The delegate
    // on the next line lets this function read and clear the same value directly.
    val ownedOnlyState = remember { mutableStateOf(false) }
    var ownedOnly by ownedOnlyState
    // Starts as true so the first composition shows the spinner before the load effect has run.
    var loading by remember { mutableStateOf(true) }
    // Set only while a purchase runs. It blocks closeViewer, the toolbar buttons and the buy
    // buttons.
    var busy by remember { mutableStateOf(false) }
    // Incremented by the retry button. The load effect is keyed on it, so each increment restarts
    // loading.
    var reloadCount by remember { mutableIntStateOf(0) }
    // Error text shared by loading and purchasing; empty means no error. It is shown in the pack
    // view or the root list.
    var problem by remember { mutableStateOf("") }
    // Non-null while the purchase confirmation dialog is open for that pack.
    var confirmedPack by remember { mutableStateOf<StickerShopPack?>(null) }
    var previewSticker by remember { mutableStateOf<ChatSticker?>(null) }

    val catalog = model.stickerCatalog
    // Looked up by id on every composition, so the pack view always shows the current catalog's
    // copy of the pack, including its owned flag after a reload.
    val selectedPack = catalog?.packs?.firstOrNull { it.id == selectedPackId }
    val listState = rememberLazyListState()
    // Recomputed only when the query changes. For example, "Енот-Ёж 2" normalizes to "енот-еж 2"
    // and yields the terms ["енот", "еж", "2"].
    val terms = remember(searchQuery) {
        stickerSearchWord.findAll(stickerSearchText(searchQuery))
            .map { it.value }.toList()
    }
    val isCatalogRoot = selectedPack == null
    // Search is only active at the root. Inside a pack the saved searching flag is kept but
    // ignored, so returning to the root restores the open search.
    val isSearching = isCatalogRoot && searching
    // Steps back one level per call: leave the pack first, then close search and clear its query,
    // and only then close the whole screen. Nothing happens while a purchase is busy, which also
    // makes the dialog's dismiss request a no-op during that time.
    val closeViewer: () -> Unit = {
        if (!busy) {
            when {
                selectedPackId.isNotEmpty() -> {
                    selectedPackId = ""
                    problem = ""
                }
                searching -> {
                    searching = false
                    searchQuery = ""
                }
                else -> onClose()
            }
        }
    }

    // Новая выдача открывается с начала списка.
    LaunchedEffect(searching, terms, reloadKey) {
        listState.scrollToItem(0)
    }

    // Runs once on entry and again whenever reloadCount changes. loading is cleared in finally, so
    // the spinner ends on success, failure and cancellation alike.
    LaunchedEffect(reloadCount) {
        loading = true
        problem = ""
        try {
            model.loadStickerCatalog()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            problem = "Не удалось обновить магазин. Попробуйте ещё раз."
        } finally {
            loading = false
        }
    }

    // Dismiss requests go through closeViewer, so the system back action steps back within the
    // shop instead of always closing it. The properties let the dialog take the full window width
    // and draw behind the system bars.
    Dialog(
        onDismissRequest = closeViewer,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = colors.surface) {
            Column(Modifier.fillMaxSize()) {
                    // The search action is passed only at the root. Inside a pack, takeIf yields
                    // null, which hides the search button.
                    StickerShopToolbar(
                        isPack = selectedPack != null,
                        enabled = !busy,
                        onBack = closeViewer,
                        searching = isSearching,
                        onSearch = {
                        if (!busy) {
                            // Toggling search off also clears the query, so reopening search
                            // starts with an empty field.
                            searching = !searching
                            if (!searching) searchQuery = ""
                        }
                        }.takeIf { isCatalogRoot },
                    )
                    // weight gives the list all the space below the toolbar, so the list scrolls
                    // on its own while the toolbar stays fixed.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Branch order matters: a missing catalog is checked before the selected
                        // pack, so the pack view and root list can rely on catalog being non-null.
                        // The spinner appears only for the first load; if a catalog is already
                        // present during a reload, the list stays on screen.
                        when {
                            loading && catalog == null -> item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(36.dp),
                                    horizontalArrangement = Arrangement.Center,
                                ) {
                                    CircularProgressIndicator(Modifier.size(34.dp))
                                }
                            }
                            // Reached when loading has finished without a catalog. It shows the
                            // load error or a default text, and the retry button increments
                            // reloadCount to rerun the load effect.
                            catalog == null -> item {
                                OutlinedCard(Modifier.fillMaxWidth()) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(18.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(problem.ifBlank {
                                            "Магазин стикеров недоступен."
                                        }, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                                        Button(onClick = { reloadCount += 1 }) {
                                            Text("Повторить")
                                        }
                                    }
                                }
                            }
                            selectedPack != null -> {
                                item { StickerPackHeader(selectedPack) }
                                // Purchase failures appear here, since the buy dialog is opened
                                // from this view.
                                if (problem.isNotBlank()) {
                                    item {
                                        Text(problem, color = colors.error,
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                                item {
                                    // Tiles have a fixed size of 72 dp, with at most four per row,
                                    // centered. Tapping a tile opens the preview dialog.
                                    FlowRow(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                        maxItemsInEachRow = 4,
                                    ) {
                                        selectedPack.stickers.forEach { sticker ->
                                            Box(
                                                Modifier
                                                    .requiredSize(72.dp)
                                                    .clip(RoundedCornerShape(15.dp))
                                                    .clickable(
                                                        role = Role.Button,
                                                        onClickLabel = "Открыть стикер ${sticker.title}",
                                                    ) { previewSticker = sticker },
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                ChatStickerArt(
                                                    sticker = sticker,
                                                    modifier = Modifier.size(72.dp),
                                                    contentDescription = null,
                                                )
                                            }
                                        }
                                    }
                                }
                                // There are three outcomes: an owned pack shows the bought badge,
                                // a priced pack that is for sale gets a buy button, and every
                                // other pack is shown as closed.
                                if (selectedPack.owned) {
                                    item { StickerPackBadge(selectedPack) }
                                } else if (selectedPack.price != null && selectedPack.forSale) {
                                    item {
                                        Column(
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            // The button only opens the confirmation dialog; the
                                            // purchase itself starts from that dialog. The button
                                            // stays disabled when the catalog does not allow
                                            // purchases or a purchase is running.
                                            Button(
                                                onClick = { confirmedPack = selectedPack },
                                                enabled = catalog.canPurchase && !busy,
                                            ) {
                                                Text("Купить за ${stickerShopPrice(selectedPack.price)}")
                                            }
                                            if (!catalog.canPurchase) {
                                                Text(
                                                    "Подтвердите электронный адрес в мобильной версии сайта.",
                                                    color = colors.onSurfaceVariant,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.labelMedium,
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    item {
                                        Text("Этот набор закрыт для покупки.",
                                            color = colors.onSurfaceVariant,
                                            textAlign = TextAlign.Center)
                                    }
                                }
                            }
                            else -> {
                                // The root list shows, in order: the balance card, the optional
                                // search field, the filter item, status notices, any error, and
                                // the pack results.
                                item {
                                    StickerShopBalance(catalog.balance, catalog.packs)
                                }
                                // The query field while searching, and the all / owned filter.
                                if (isSearching) item {
                                    CompactSearchField(searchQuery, { searchQuery = it }, "Набор или стикер", autoFocus = true)
                                }
                                // The filter item receives ownedOnlyState itself, so any change it
                                // makes is read back through ownedOnly below.
                                item(content = stickerShopFilterItem(ownedOnlyState))
                                if (!catalog.enabled) {
                                    item {
                                        Text("Покупки стикеров временно недоступны.",
                                            color = colors.onSurfaceVariant,
                                            textAlign = TextAlign.Center)
                                    }
                                }
                                if (catalog.adult) {
                                    item {
                                        Text("Показаны только наборы до 12+.",
                                            color = colors.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelMedium)
                                    }
                                }
                                if (problem.isNotBlank()) {
                                    item {
                                        Text(problem, color = colors.error,
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                                // All matching cards are composed inside a single list item, so
                                // they are not created lazily one by one.
                                item {
                                    // A blank query counts as not searching. Opening search with
                                    // an empty field therefore still lists every pack with its
                                    // default previews.
                                    val showingResults = isSearching && searchQuery.isNotBlank()
                                    val matches = when {
                                        // Each entry pairs a pack with its matching stickers. An
                                        // empty list means there was no sticker-level match, and
                                        // the card falls back to its default previews and
                                        // description.
                                        !showingResults -> catalog.packs.map { it to emptyList<ChatSticker>() }
                                        else -> catalog.packs.mapNotNull { pack ->
                                            pack.matchingStickers(terms)?.let { pack to it }
                                        }
                                    }
                                    // The owned filter is applied after the search, so either step
                                    // can leave the list empty.
                                    val visible = matches.filter { !ownedOnly || it.first.owned }
                                    // onCatalog clears the owned filter so that all packs become
                                    // visible again.
                                    if (visible.isEmpty()) {
                                        StickerShopEmpty(
                                            ownedOnly = ownedOnly,
                                            enabled = catalog.enabled,
                                            isSearch = showingResults,
                                            onCatalog = { ownedOnly = false },
                                        )
                                    } else {
                                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                            visible.forEach { (pack, stickers) ->
                                                StickerShopCard(
                                                    pack = pack,
                                                    matches = stickers,
                                                    onClick = { selectedPackId = pack.id },
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }

    // confirmedPack is only set from the branch that requires a price. The early return keeps
    // price non-null inside the dialog.
    confirmedPack?.let { pack ->
        val price = pack.price ?: return@let
        AppAlertDialog(
            onDismissRequest = { confirmedPack = null },
            confirmButton = {
                Button(
                    enabled = !busy,
                    onClick = {
                        scope.launch {
                            // busy is set and the old error cleared inside the coroutine, before
                            // the network calls. busy is reset in finally on every outcome.
                            busy = true
                            problem = ""
                            try {
                                // The purchase runs first, then the catalog is fetched again. An
                                // exception from either call takes the error branch, so a failed
                                // reload after a successful purchase is also reported as a
                                // purchase error.
                                model.purchaseStickerPack(pack.id)
                                model.loadStickerCatalog()
                                // On success the dialog closes only after the reload has finished,
                                // so the button spinner stays visible until then.
                                confirmedPack = null
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The exception and a default message are passed to
                                // model.errorMessage to produce the text. The dialog then closes
                                // and the error appears in the pack view.
                                problem = model.errorMessage(e,
                                    "Не удалось купить набор. Попробуйте ещё раз.")
                                confirmedPack = null
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) {
                    // While busy, the button shows a small spinner instead of its label.
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp))
                    else Text("Купить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmedPack = null },
                ) { Text("Отмена") }
            },
            title = { Text("Купить «${pack.title}»?") },
            text = {
                Text(
                    "Спишем ${stickerShopPrice(price)} с кошелька. " +
                        "Набор появится в панели стикеров.",
                )
            },
        )
    }

    // Preview dialog for a tapped sticker, which draws its art as a full-width square.
    previewSticker?.let { sticker ->
        AppAlertDialog(
            onDismissRequest = { previewSticker = null },
            confirmButton = {
                TextButton(onClick = { previewSticker = null }) { Text("Закрыть") }
            },
            title = { Text(sticker.title) },
            text = {
                ChatStickerArt(
                    sticker = sticker,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                    contentDescription = sticker.title,
                )
            },
        )
    }
}

/**
 * Formats an amount through money and appends the currency suffix. For example, a price of 150
 * becomes money("150") followed by " КД".
 */
fun stickerShopPrice(price: Long): String = "${money(price.toString())} КД"

/**
 * Chooses the Russian plural form of the word for a count. 1, 21 and 101 take "стикер"; 2 to 4 and
 * 22 to 24 take "стикера"; 0, 5 to 20 and 25 to 30 take "стикеров".
 */
private fun stickerPackCount(count: Int): String {
    val word = when {
        // The teens check comes first because 11 to 14 end in 1 to 4 but take the genitive plural.
        // So 12 gives "12 стикеров", and 112 does as well.
        count % 100 in 11..14 -> "стикеров"
        count % 10 == 1 -> "стикер"
        count % 10 in 2..4 -> "стикера"
        else -> "стикеров"
    }
    return "$count $word"
}

/**
 * The leading button is a back arrow inside a pack or an open search, and a close cross at the
 * root; in every case it calls onBack. A null onSearch hides the search button.
 */
@Composable
private fun StickerShopToolbar(
    isPack: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    searching: Boolean,
    onSearch: (() -> Unit)?,
) {
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Box(contentAlignment = Alignment.Center) {
            // The row is capped at 620 dp and centered by the surrounding Box, so on wide screens
            // the controls do not stretch to the edges.
            Row(
                modifier = Modifier
                    .widthIn(max = 620.dp)
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, enabled = enabled) {
                    Icon(
                        if (isPack || searching) Icons.AutoMirrored.Outlined.ArrowBack else Icons.Outlined.Close,
                        contentDescription = if (isPack || searching) "Назад" else "Закрыть",
                    )
                }
                Text(
                    if (isPack) "Набор стикеров" else "Магазин стикеров",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleLarge,
                )
                if (onSearch != null) {
                    IconButton(onClick = onSearch, enabled = enabled) {
                        Icon(Icons.Outlined.Search, contentDescription = "Поиск")
                    }
                }
            }
        }
    }
}

/**
 * Wallet card that shows the balance in the primary container colors, with up to two sample
 * stickers on the right. A null balance shows a dash.
 */
@Composable
private fun StickerShopBalance(balance: Long?, packs: List<StickerShopPack>) {
    val colors = MaterialTheme.colorScheme
    val tint = colors.primary
    // The sample selection is remembered per packs list and recomputed only when that list
    // changes.
    val samples = remember(packs) { stickerShopBalanceArt(packs) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = colors.primaryContainer,
        border = BorderStroke(1.dp, tint.copy(alpha = 0.22f)),
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // matchParentSize sizes the backdrop to the Box after the row is measured, so the
            // backdrop never makes the card grow.
            StickerShopBackdrop(tint, Modifier.matchParentSize())
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Баланс кошелька",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        balance?.let(::stickerShopPrice) ?: "—",
                        color = colors.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                samples.forEach { sticker ->
                    ChatStickerArt(
                        sticker = sticker,
                        modifier = Modifier.size(64.dp),
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

// Мягкий градиент в цвет набора и три концентрических кольца.
@Composable
private fun StickerShopBackdrop(
    tint: Color,
    modifier: Modifier = Modifier,
    strong: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // strong, as used by pack cards, mixes more of the tint into the surface color: 20 to 35
    // percent across the gradient instead of 8 to 16 percent.
    val startFraction = if (strong) 0.2f else 0.08f
    val endFraction = if (strong) 0.35f else 0.16f
    val brush = Brush.linearGradient(
        listOf(
            lerp(colors.surface, tint, startFraction),
            lerp(colors.surface, tint, endFraction),
        ),
    )
    // clipToBounds keeps the larger rings from drawing outside the card.
    Canvas(modifier.clipToBounds().background(brush)) {
        // The rings share a center to the right of the middle. On a card 116 dp high and wider
        // than that, minDimension is 116 dp, so the radii are about 37, 60 and 85 dp. The outer
        // ring then extends past the top and bottom edges and is clipped.
        val origin = Offset(size.width * 0.79f, size.height * 0.52f)
        val stroke = Stroke(1.dp.toPx())
        // The rings get fainter as they grow, with alpha falling from 0.17 to 0.09.
        drawCircle(tint.copy(alpha = 0.17f), size.minDimension * 0.32f, origin, style = stroke)
        drawCircle(tint.copy(alpha = 0.13f), size.minDimension * 0.52f, origin, style = stroke)
        drawCircle(tint.copy(alpha = 0.09f), 0.73f * size.minDimension, origin, style = stroke)
    }
}

/**
 * Empty-state card for the root list. The icon is a search glass for empty search results and a
 * star otherwise.
 */
@Composable
internal fun StickerShopEmpty(
    ownedOnly: Boolean,
    enabled: Boolean,
    isSearch: Boolean,
    onCatalog: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                shape = CircleShape,
                color = colors.primaryContainer,
                contentColor = colors.onPrimaryContainer,
            ) {
                Icon(
                    if (isSearch) Icons.Outlined.Search else Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.padding(12.dp),
                )
            }
            // Message priority: search results first, then the owned filter, then whether the shop
            // is enabled at all.
            Text(
                when {
                    isSearch && ownedOnly -> "В ваших наборах ничего не найдено"
                    isSearch -> "Ничего не найдено"
                    ownedOnly -> "У вас пока нет купленных наборов"
                    enabled -> "Пока нет доступных наборов"
                    else -> "Витрина пока закрыта"
                },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
            if (isSearch) {
                Text(
                    "Попробуйте другое название.",
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The way back to the full catalog is offered only under the owned filter and only
            // while the shop is enabled. The button text depends on whether a search is active.
            if (ownedOnly && enabled) {
                TextButton(onClick = onCatalog) {
                    Text(if (isSearch) "Искать во всех наборах" else "Открыть витрину")
                }
            }
        }
    }
}

/**
 * Shows the pack title, the optional description, the sticker count and the same badge used on
 * cards.
 */
@Composable
internal fun StickerPackHeader(pack: StickerShopPack) {
    val colors = MaterialTheme.colorScheme
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                pack.title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            if (pack.description.isNotBlank()) {
                Text(
                    pack.description,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stickerPackCount(pack.stickers.size),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                StickerPackBadge(pack)
            }
        }
    }
}

// Без покупки и без цены значок не показывается.
@Composable
private fun StickerPackBadge(pack: StickerShopPack) {
    val colors = MaterialTheme.colorScheme
    // Owned packs always show the bought label. Otherwise the formatted price is shown even when
    // the pack is not for sale, and the return exits before anything is drawn when there is no
    // price.
    val label = if (pack.owned) "Куплено" else pack.price?.let(::stickerShopPrice) ?: return
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = colors.primaryContainer,
        contentColor = colors.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (pack.owned) {
                Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(15.dp))
            }
            Text(
                label,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Renders a 116 dp art strip over the tinted backdrop, followed by the title, the description or
 * matched titles, the sticker count and the badge. The whole card responds to onClick.
 */
@Composable
internal fun StickerShopCard(
    pack: StickerShopPack,
    matches: List<ChatSticker>,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Known pack ids get a fixed color; any other id falls back to the theme's primary color.
    val tint = stickerPackTints[pack.id] ?: colors.primary
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(116.dp),
        ) {
            StickerShopBackdrop(tint, Modifier.matchParentSize(), strong = true)
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Найденные стикеры, иначе первый, средний и последний из набора.
                val previews = when {
                    matches.isNotEmpty() -> matches.take(3)
                    // With 7 stickers the previews are at indices 0, 3 and 6; with 4 they are 0, 2
                    // and 3. Sticker-level search matches take precedence and show at most three.
                    pack.stickers.size <= 3 -> pack.stickers
                    else -> listOf(
                        pack.stickers.first(),
                        pack.stickers[pack.stickers.size / 2],
                        pack.stickers.last(),
                    )
                }
                // The second preview is wider and full height, while the others are 83 percent as
                // tall. fill = false lets each keep its own width up to 112 dp. With only two
                // previews, the second one still gets the larger size.
                previews.forEachIndexed { index, sticker ->
                    ChatStickerArt(
                        sticker = sticker,
                        modifier = Modifier
                            .weight(if (index == 1) 1.22f else 1f, fill = false)
                            .widthIn(max = 112.dp)
                            .fillMaxHeight(if (index == 1) 1f else 0.83f),
                        contentDescription = null,
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 13.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    pack.title,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium,
                )
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = colors.onSurfaceVariant,
                )
            }
            // During a search with sticker matches, up to three matched titles joined by a middle
            // dot replace the pack description.
            val description = if (matches.isEmpty()) {
                pack.description
            } else {
                matches.take(3).joinToString(" · ") { it.title }
            }
            if (description.isNotBlank()) {
                Text(
                    description,
                    color = colors.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stickerPackCount(pack.stickers.size),
                    Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                StickerPackBadge(pack)
            }
        }
    }
}
