/*
 * Provides chat stickers: two built-in packs of bundled drawables, recognition of stickers in
 * message JSON, and the Compose picker and preview that show them. Incoming messages go through
 * bundledChatSticker, which either reads an uploaded sticker's caption or looks the body up in an
 * index built from the built-in packs. The picker pairs a chip row with a pager of grids over
 * built-in and premium packs; a tap passes the sticker to the caller and a long press opens a
 * popup preview. Bundled art is drawn by ChatStickerArt, which decodes off the main thread, crops
 * transparent edges and shares one memory cache with loadStickerBitmap.
 */
package ru.syrarix.android

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each pair becomes a sticker whose third constructor argument is the pack name, so the name is
 * written once per pack.
 */
private fun stickerPack(name: String, vararg entries: Pair<Int, String>) = ChatStickerPack(
    name,
    entries.map { (drawable, message) -> ChatSticker(drawable, message, name) }
)

/**
 * The fourth argument is chosen so that it times carFraction gives 0.69, capped at 1: for 0.79 it
 * is 0.69/0.79 ≈ 0.873, and of the fractions used only 0.68 reaches the cap (0.69/0.68 ≈ 1.015
 * becomes 1).
 */
private fun garageSticker(drawable: Int, title: String, carFraction: Float) = ChatSticker(
    drawable,
    title,
    "Гараж",
    (0.69f / carFraction).coerceAtMost(1f)
)

/**
 * Order matters: these packs come first in the picker's tabs, and the message index below keeps
 * the later pack's sticker for any key that occurs in both.
 */
private val stickerPacks = listOf(
    stickerPack(
        "Лисёнок",
        R.drawable.kd_chat_sticker_mascot_01 to "Привет!",
        R.drawable.kd_chat_sticker_mascot_02 to "Торг есть?",
        R.drawable.kd_chat_sticker_mascot_03 to "Проверю VIN",
        R.drawable.kd_chat_sticker_mascot_04 to "Уже лечу!",
        R.drawable.kd_chat_sticker_mascot_05 to "По рукам!",
        R.drawable.kd_chat_sticker_mascot_06 to "Спасибо!",
        R.drawable.kd_chat_sticker_mascot_07 to "Уже выдвигаюсь!",
        R.drawable.kd_chat_sticker_mascot_08 to "На месте",
        R.drawable.kd_chat_sticker_mascot_09 to "Где встречаемся?",
        R.drawable.kd_chat_sticker_mascot_10 to "Можно ещё фото?",
        R.drawable.kd_chat_sticker_mascot_11 to "Скидка будет?",
        R.drawable.kd_chat_sticker_mascot_12 to "Забираю!",
        R.drawable.kd_chat_sticker_mascot_13 to "Эх, уже продано…",
        R.drawable.kd_chat_sticker_mascot_14 to "Ой, перепутал",
        R.drawable.kd_chat_sticker_mascot_15 to "Не мой вариант",
        R.drawable.kd_chat_sticker_mascot_16 to "Не успел…",
        R.drawable.kd_chat_sticker_mascot_17 to "Вот это находка!",
        R.drawable.kd_chat_sticker_mascot_18 to "Секунду…",
        R.drawable.kd_chat_sticker_mascot_19 to "Подумаю",
        R.drawable.kd_chat_sticker_mascot_20 to "Удачной сделки!"
    ),
    ChatStickerPack(
        "Гараж",
        listOf(
            garageSticker(R.drawable.kd_chat_sticker_garage_01, "На ходу", 0.79f),
            garageSticker(R.drawable.kd_chat_sticker_garage_02, "На связи", 0.83f),
            garageSticker(R.drawable.kd_chat_sticker_garage_03, "Огонь!", 0.77f),
            garageSticker(R.drawable.kd_chat_sticker_garage_04, "В пути", 0.76f),
            garageSticker(R.drawable.kd_chat_sticker_garage_05, "Готово!", 0.72f),
            garageSticker(R.drawable.kd_chat_sticker_garage_06, "По рукам!", 0.68f),
            garageSticker(R.drawable.kd_chat_sticker_garage_07, "Привет!", 0.89f),
            garageSticker(R.drawable.kd_chat_sticker_garage_08, "Вот это да!", 0.92f),
            garageSticker(R.drawable.kd_chat_sticker_garage_09, "Ой!", 0.96f),
            garageSticker(R.drawable.kd_chat_sticker_garage_10, "Смешно!", 0.96f),
            garageSticker(R.drawable.kd_chat_sticker_garage_11, "Спасибо!", 0.83f),
            garageSticker(R.drawable.kd_chat_sticker_garage_12, "Эх…", 0.96f),
            garageSticker(R.drawable.kd_chat_sticker_garage_13, "Вопрос", 0.91f),
            garageSticker(R.drawable.kd_chat_sticker_garage_14, "Скидка?", 0.75f),
            garageSticker(R.drawable.kd_chat_sticker_garage_15, "Проверяю", 0.80f),
            garageSticker(R.drawable.kd_chat_sticker_garage_16, "Жду", 0.75f),
            garageSticker(R.drawable.kd_chat_sticker_garage_17, "Ключи мои!", 0.76f),
            garageSticker(R.drawable.kd_chat_sticker_garage_18, "Погоди!", 0.70f),
            garageSticker(R.drawable.kd_chat_sticker_garage_19, "Доставка", 0.85f),
            garageSticker(R.drawable.kd_chat_sticker_garage_20, "Победа!", 0.77f)
        )
    )
)
/**
 * associateBy keeps the last sticker for a repeated message, so a message shared by both packs
 * resolves to the sticker in the later pack.
 */
private val stickersByMessage = stickerPacks.flatMap(ChatStickerPack::stickers).associateBy(ChatSticker::message)
/**
 * Must match the whole file query parameter: a chat id that is a positive number without leading
 * zeros, then "sticker-" with exactly 32 lowercase hex digits and a .webp suffix; a path under
 * /uploads/chat/0/ is rejected by the leading [1-9].
 */
private val stickerAttachmentPath = Regex("""/uploads/chat/[1-9][0-9]*/sticker-[a-f0-9]{32}[.]webp""")
/**
 * Must match the entire body; both groups are 1 to 160 characters without line breaks, and the
 * lazy first group stops at the first " · ", so «Гараж · Ой · нет» gives group 1 "Гараж" and group
 * 2 "Ой · нет".
 */
private val stickerCaption = Regex("""Стикер Кдвито «([^\n]{1,160}?) · ([^\n]{1,160})»""")
/**
 * One process-wide cache read by every ChatStickerArt call and filled by loadStickerBitmap.
 */
private val stickerImages = ChatStickerImageCache()

// A single photo attachment is either an uploaded sticker (trusted path plus caption) or a bundled one matched by body text.
fun JSONObject.bundledChatSticker(): ChatSticker? {
    // singleOrNull gives null for zero or several media rows, so only a message with exactly one
    // attachment can be a sticker.
    val media = rows("media").singleOrNull() ?: return null
    val remote = media.text("url")
    if (media.text("kind") == "photo" && remote.isNotBlank()) {
        val caption = text("body")
        val uri = Uri.parse(remote)
        // When the URL passes both checks the caption decides alone: a caption that does not match
        // returns null rather than falling back to the built-in lookup below.
        if (trustedChatMedia(uri) && stickerAttachmentPath.matches(uri.getQueryParameter("file").orEmpty())) {
            val match = stickerCaption.matchEntire(caption) ?: return null
            // Uploaded stickers have no drawable, so 0 is passed and the art comes from remoteArt;
            // groups 2 and 1 fill the positions stickerPack fills with the message and the pack
            // name.
            return ChatSticker(0, match.groupValues[2], match.groupValues[1], remoteArt = remote)
        }
        // Any other photo, including one whose URL fails the checks above, counts as a sticker
        // only if its body equals a built-in message exactly.
        return stickersByMessage[caption]
    }
    return null
}

@Composable
fun ChatStickerPicker(
    available: Boolean,
    onChoose: (ChatSticker) -> Unit,
    modifier: Modifier = Modifier,
    premiumPacks: List<StickerShopPack> = emptyList()
) {
    // Rebuilt only when premiumPacks changes; built-in packs always take the first tabs and
    // premium ones follow in their given order.
    val packs = remember(premiumPacks) { stickerPacks + premiumPacks.map { ChatStickerPack(it.title, it.stickers) } }
    // The page count is read through a lambda, so the pager follows the current size of packs.
    val pagerState = rememberPagerState { packs.size }
    val scope = rememberCoroutineScope()
    // The sticker shown in the popup, or null for none; a long press in a cell sets it and
    // dismissing the popup clears it.
    var preview by remember { mutableStateOf<ChatSticker?>(null) }
    Column(modifier.fillMaxWidth()) {
        LazyRow(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The tabs stay visible even when sending is unavailable; only the pager below is
            // replaced by a message.
            items(packs.size) { index -> PackTab(packs[index], index, pagerState, scope) }
        }
        if (available) {
            // weight(1f) gives the pager whatever height the Column has left after the tab row.
            HorizontalPager(pagerState, Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) { page ->
                val pack = packs[page]
                // Adaptive(74.dp) fits as many columns of at least 74 dp as the width allows: a
                // 320 dp picker leaves 304 dp after padding, giving 4 columns of 76 dp.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(74.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 5.dp)
                ) {
                    // Keys must be unique within one grid: premium stickers use their premium
                    // sticker value, built-in ones their drawable id.
                    items(pack.stickers, key = { it.premium?.sticker ?: it.drawable.toString() }) { sticker ->
                        ChatStickerCell(sticker, pack, onChoose) { preview = it }
                    }
                }
            }
        } else {
            Text(
                "Отправка стикеров в этом чате недоступна",
                Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    // Shown as a popup outside the Column; its dismiss callback resets preview to null, which
    // removes it.
    preview?.let { sticker ->
        ChatStickerPreview(sticker) { preview = null }
    }
}

@Composable
private fun ChatStickerPreview(sticker: ChatSticker, onDismiss: () -> Unit) {
    val configuration = LocalConfiguration.current
    // 75% of the smaller screen side in dp, capped at 260: a 360 dp wide screen gives 270, cut to
    // 260, while 320 dp gives 240.
    val size = (minOf(configuration.screenWidthDp, configuration.screenHeightDp) * 0.75f)
        .coerceAtMost(260f).dp
    Popup(StickerPreviewPosition, onDismissRequest = onDismiss, properties = PopupProperties(
        focusable = false
    )) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = appMenuColor(),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            shadowElevation = 12.dp
        ) {
            StickerPreviewContent(sticker, size)
        }
    }
}

// Crops fully transparent borders, keeping a small margin around the visible pixels.
private fun Bitmap.visibleSticker(): ImageBitmap {
    // Bounds start inverted (left at width, right at 0) so any visible pixel narrows them; if none
    // is found they stay inverted.
    var left = width
    var top = height
    var right = 0
    var bottom = 0
    val pixels = IntArray(width)
    for (y in 0 until height) {
        // Reads one row at a time into a buffer the width of the bitmap instead of copying all
        // pixels at once.
        getPixels(pixels, 0, width, 0, y, width, 1)
        // The top byte of an ARGB pixel is alpha; pixels with alpha below 128 count as invisible,
        // so faint edges are cropped as well.
        for (x in pixels.indices) if (pixels[x] ushr 24 >= 128) {
            left = minOf(left, x); top = minOf(top, y)
            // right and bottom are exclusive; bottom can be assigned directly because rows are
            // visited top to bottom.
            right = maxOf(right, x + 1); bottom = y + 1
        }
    }
    // A bitmap with no visible pixel is returned uncropped.
    if (left >= right || top >= bottom) return asImageBitmap()
    val padding = 2
    // The 2 px margin is clamped to the bitmap: a 100×100 bitmap with visible x 10..89 and y 5..94
    // is cropped from (8, 3) with size 84×94.
    return Bitmap.createBitmap(
        this,
        (left - padding).coerceAtLeast(0),
        (top - padding).coerceAtLeast(0),
        minOf(right + padding, width) - (left - padding).coerceAtLeast(0),
        minOf(bottom + padding, height) - (top - padding).coerceAtLeast(0)
    ).asImageBitmap()
}

@Composable
fun ChatStickerArt(
    sticker: ChatSticker,
    modifier: Modifier,
    thumbnail: Boolean = false,
    contentDescription: String? = null,
    cropInvisiblePadding: Boolean = false
) {
    // Remote stickers bypass the bundled cache; when cropping is requested they get a square box,
    // and a null animated flag counts as animated.
    sticker.remoteArt?.let {
        RemoteChatStickerArt(it, if (cropInvisiblePadding) modifier.aspectRatio(1f) else modifier, thumbnail, sticker.premium != null, contentDescription, sticker.animated != false)
        return
    }
    val context = LocalContext.current
    // Thumbnail and full-size art are cached under separate keys for the same drawable.
    val key = sticker.drawable to thumbnail
    // Starts from a cache hit when there is one, so a cached sticker draws in the first frame;
    // otherwise it starts null and decoding runs on Dispatchers.Default, restarting if the
    // resources or key change.
    val artwork by produceState<ImageBitmap?>(stickerImages[key], context.resources, key) {
        value = stickerImages[key] ?: withContext(Dispatchers.Default) { loadStickerBitmap(context.resources, sticker, thumbnail, key) }
    }
    val effectiveModifier = if (cropInvisiblePadding) {
        // The box ratio is the art's ratio divided by artworkWidth, because the image fills only
        // that fraction of the box width: 200×100 art with artworkWidth 0.8 gives 2.5, so a 250 dp
        // wide box holds a 200×100 dp image. Before decoding the ratio is 1/artworkWidth.
        modifier.aspectRatio((artwork?.let { it.width.toFloat() / it.height } ?: 1f) / sticker.artworkWidth)
    } else {
        modifier
    }
    Box(effectiveModifier, contentAlignment = Alignment.Center) {
        artwork?.let {
            Image(
                it,
                contentDescription,
                Modifier.fillMaxWidth(sticker.artworkWidth).fillMaxHeight()
            )
        }
    }
}

/** Decoded bundled sticker art in memory, up to 16 MiB, keyed by drawable and thumbnail size. */
private class ChatStickerImageCache : LruCache<Pair<Int, Boolean>, ImageBitmap>(16 * 1024 * 1024) {
    /**
     * Counts 4 bytes per pixel, so the 16 MiB limit holds four 1024×1024 images or sixty-four
     * 256×256 thumbnails before the least recently used entry is evicted.
     */
    override fun sizeOf(key: Pair<Int, Boolean>, value: ImageBitmap): Int = value.width * value.height * 4
}

/**
 * Decodes a bundled sticker, halving it while its longer side stays at least 256 px for a
 * thumbnail or 640 px otherwise, crops the transparent border and caches the result.
 */
private fun loadStickerBitmap(resources: Resources, sticker: ChatSticker, thumbnail: Boolean, key: Pair<Int, Boolean>): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only the size is read and no pixels are allocated.
    BitmapFactory.decodeResource(resources, sticker.drawable, bounds)
    val side = maxOf(bounds.outWidth, bounds.outHeight)
    // A size of zero or less ends the load with null, and nothing is put in the cache.
    if (side <= 0) return null
    val target = if (thumbnail) 256 else 640
    var sample = 1
    // The sample stays a power of two: for a 2000 px side, target 640 stops at 2 (about 1000 px)
    // and target 256 stops at 4 (about 500 px), so the result stays below twice the target unless
    // the source is already smaller.
    while (side / (sample * 2) >= target) sample *= 2
    val bitmap = BitmapFactory.decodeResource(resources, sticker.drawable, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    // The cropped bitmap, not the decoded one, is cached under the caller's key.
    return bitmap.visibleSticker().also { stickerImages.put(key, it) }
}

/** A pack's chip in the tab row; tapping it scrolls the pager to that pack. */
@Composable
private fun PackTab(pack: ChatStickerPack, index: Int, pagerState: PagerState, scope: CoroutineScope) {
    // Selection follows the pager's current page, so swiping also moves the highlight; the scroll
    // runs in the picker's remembered scope.
    FilterChip(
        pagerState.currentPage == index,
        { scope.launch { pagerState.animateScrollToPage(index) } },
        label = { Text(pack.shortName) },
    )
}

/** One sticker of the grid: a tap sends it, a long press shows it large. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatStickerCell(
    sticker: ChatSticker,
    pack: ChatStickerPack,
    onChoose: (ChatSticker) -> Unit,
    onPreview: (ChatSticker) -> Unit,
) {
    // aspectRatio(1f) makes each cell a square as wide as its grid column; the trailing lambda is
    // the plain click that sends the sticker.
    Box(
        Modifier
            .aspectRatio(1f)
            .combinedClickable(
                onClickLabel = "Отправить стикер",
                onLongClickLabel = "Посмотреть стикер",
                onLongClick = { onPreview(sticker) },
            ) { onChoose(sticker) },
        contentAlignment = Alignment.Center,
    ) {
        // thumbnail = true decodes toward the 256 px target, and every cell showing the same
        // drawable shares that cache entry.
        ChatStickerArt(
            sticker,
            Modifier.fillMaxSize().padding(4.dp),
            thumbnail = true,
            contentDescription = "${pack.shortName}: ${sticker.title}",
        )
    }
}

/** A sticker's art at full quality in a [size] square, inset 8 dp. */
@Composable
internal fun StickerPreviewContent(sticker: ChatSticker, size: Dp) {
    Box(Modifier.size(size)) {
        // thumbnail = false decodes toward the 640 px target under its own cache entry, separate
        // from the grid's thumbnail.
        ChatStickerArt(sticker, Modifier.fillMaxSize().padding(8.dp), thumbnail = false, contentDescription = sticker.title)
    }
}
