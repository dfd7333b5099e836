/*
 * Builds the chat's sticker and emoji picker. readEmojiGroups parses the emoji asset into groups
 * with Russian labels. ChatEmojiGrid reads those groups once, off the main thread, then shows a
 * row of group chips above a grid of that group's glyphs. ChatEmojiPicker puts a tab row over
 * either the sticker picker or that grid. A tapped glyph reaches the caller through onChoose as
 * its string, and the chosen tab and group are kept in saved state.
 */
package ru.syrarix.android

import android.content.res.AssetManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One emoji: the glyph text handed to onChoose, which also serves as its grid key, and the name
 * taken from the asset line.
 */
internal data class ChatEmoji(val glyph: String, val name: String)

/**
 * Maps the group names used in the asset to the Russian chip labels. Emoji in groups missing from
 * this map are dropped, and the output follows file order, not map order.
 */
private val emojiGroups = mapOf(
    "Smileys & Emotion" to "Эмоции",
    "People & Body" to "Люди",
    "Animals & Nature" to "Природа",
    "Food & Drink" to "Еда",
    "Travel & Places" to "Места",
    "Activities" to "Занятия",
    "Objects" to "Предметы",
    "Symbols" to "Символы",
    "Flags" to "Флаги",
)

/**
 * Reads the emoji list asset, laid out like Unicode's emoji-test.txt: "# group: <name>" opens a
 * group, and each "<code points> ; fully-qualified # <glyph> E<version> <name>" line adds an
 * emoji. Only the groups named in emojiGroups are kept, under their Russian names, in file order.
 * A missing or unreadable asset gives an empty list.
 */
internal fun readEmojiGroups(assets: AssetManager): List<EmojiGroup> = runCatching {
    val groups = mutableListOf<EmojiGroup>()
    /**
     * Group that receives emoji lines. It is null while inside a group missing from emojiGroups,
     * so that group's lines are skipped.
     */
    var current: EmojiGroup? = null
    assets.open("emoji-test.txt").bufferedReader().useLines { lines ->
        lines.forEach { line ->
            if (line.startsWith("# group:")) {
                // A known header creates a new group and appends it. An unknown header sets
                // current to null.
                current = emojiGroups[line.substringAfter(':').trim()]?.let(::EmojiGroup)?.also(groups::add)
            } else if (!line.startsWith("#") && line.substringBefore('#').contains("fully-qualified")) {
                // For "1F600 ; fully-qualified # 😀 E1.0 grinning face" this yields "😀 E1.0
                // grinning face". The first space gives the glyph, and skipping two spaces drops
                // the version, leaving the name "grinning face".
                val comment = line.substringAfter('#').trim()
                current?.items?.add(ChatEmoji(comment.substringBefore(' '), comment.substringAfter(' ').substringAfter(' ')))
            }
        }
    }
    /**
     * Groups whose header matched but which gained no fully-qualified emoji are left out.
     */
    groups.filter { it.items.isNotEmpty() }
}.getOrDefault(emptyList())

@Composable
fun ChatEmojiPicker(
    onChoose: (String) -> Unit,
    stickersEnabled: Boolean,
    ownedPacks: List<StickerShopPack>,
    onStore: () -> Unit,
    onSticker: (ChatSticker) -> Unit,
) {
    // Starts on the sticker tab, and the choice survives configuration changes.
    var stickersMode by rememberSaveable { mutableStateOf(true) }
    val configuration = LocalConfiguration.current
    // Height is 46% of the screen height, capped at 326dp: a 600dp screen gives 276dp, while an
    // 800dp screen gives 368dp, capped to 326dp.
    Column(
        Modifier
            .fillMaxWidth()
            .height(minOf(configuration.screenHeightDp * 0.46f, 326f).dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(stickersMode, { stickersMode = true }, label = { Text("Стикеры") })
            FilterChip(!stickersMode, { stickersMode = false }, label = { Text("Эмодзи") })
            // Takes up the free width so the store button sits at the end of the row.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onStore) {
                Icon(Icons.Outlined.Storefront, "В магазин стикеров")
            }
        }
        // The open tab gets all the height below the tab row through weight(1f).
        if (stickersMode) {
            ChatStickerPicker(
                stickersEnabled,
                onSticker,
                Modifier.weight(1f),
                ownedPacks,
            )
        } else {
            ChatEmojiGrid(onChoose = onChoose, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun ChatEmojiGrid(
    onChoose: (String) -> Unit,
    modifier: Modifier,
) {
    val assets = LocalContext.current.assets
    // Null means the groups are still loading. The asset is read on the IO dispatcher, and it is
    // read again only if the AssetManager instance changes.
    val groups by produceState<List<EmojiGroup>?>(null, assets) {
        value = withContext(Dispatchers.IO) { readEmojiGroups(assets) }
    }
    // Index into the loaded groups. Because it is saved across recreation, it can outlive a list
    // of a different size.
    var selectedGroup by rememberSaveable { mutableIntStateOf(0) }
    val loadedGroups = groups
    Column(modifier.fillMaxWidth()) {
        when {
            // While loading, a progress bar shows. An empty result, whether from a failed read or
            // no matching groups, shows an error text instead.
            loadedGroups == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            loadedGroups.isEmpty() -> Text("Не удалось открыть эмодзи", Modifier.padding(12.dp))
            else -> {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    itemsIndexed(loadedGroups) { index, group ->
                        FilterChip(index == selectedGroup, { selectedGroup = index }, label = { Text(group.name) })
                    }
                }
                // A fresh grid for each group, so switching groups starts from the top
                key(selectedGroup) {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(44.dp),
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 4.dp),
                    ) {
                        // coerceIn keeps a stale saved index inside the list: index 9 with 8
                        // groups shows the last group. This branch only runs on a non-empty list,
                        // so lastIndex is at least 0.
                        val emoji = loadedGroups[selectedGroup.coerceIn(0, loadedGroups.lastIndex)].items
                        // Glyphs are the item keys, so one group must not list the same glyph
                        // twice.
                        items(emoji, key = { it.glyph }) { item ->
                            Text(
                                item.glyph,
                                Modifier.clickable { onChoose(item.glyph) },
                            )
                        }
                    }
                }
            }
        }
    }
}
