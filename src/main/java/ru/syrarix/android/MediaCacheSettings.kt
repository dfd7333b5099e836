/*
 * Builds two Compose settings screens for the app's media cache. The settings page edits the cache
 * retention period and size limit, saving to the gallery per source, and auto-download policies
 * per media kind. All of these choices go through one bottom sheet, selected by the `chooser`
 * string. The storage page shows cache usage per media kind and asks for confirmation before
 * clearing. Disk reads and cache updates run on `Dispatchers.IO` inside coroutines, and their
 * results are written back into remembered state so the screen recomposes.
 */
package ru.syrarix.android

import android.content.Context
import android.os.Build
import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all page state in `remember` blocks, so it is loaded from preferences once, when the page
 * enters composition; `onStorage` is only passed on to the cache group.
 */
@Composable
fun MediaSettingsPage(
    onStorage: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val limits = remember { mutableStateOf(AppMediaCache.limits(context)) }
    // -1 marks the size as not yet measured until the effect below replaces it.
    val occupied = remember { mutableLongStateOf(-1L) }
    val busy = remember { mutableStateOf(false) }
    // Open chooser: "retention", "limit" or the name of a CachedMedia kind
    val chooser = remember { mutableStateOf<String?>(null) }
    val roaming = remember { mutableStateOf(MediaPreferences.roaming(context)) }
    val saveChats = remember {
        mutableStateOf(MediaPreferences.gallery(context, GallerySource.Chats))
    }
    val saveListings = remember {
        mutableStateOf(MediaPreferences.gallery(context, GallerySource.Listings))
    }
    // This list fixes both the row order of the auto-download group and which kinds the chooser
    // can resolve by `name`.
    val media = listOf(
        CachedMedia.Photos,
        CachedMedia.Videos,
        CachedMedia.Voice,
    )
    // Seeded once from stored preferences; each later choice writes both the preference and this
    // map, so rows update without re-reading storage.
    val policies = remember {
        mutableStateMapOf<CachedMedia, AutoMedia>().apply {
            for (kind in media) this[kind] = MediaPreferences.policy(context, kind)
        }
    }
    // The `Unit` key runs this once per entry into composition; the measurement runs off the main
    // thread.
    LaunchedEffect(Unit) {
        occupied.longValue = withContext(Dispatchers.IO) { fetchMediaCacheBytes(context) }
    }
    SettingsGroup("Кэш приложения") {
        MediaSettingsPageContent(onStorage, limits, busy, chooser, occupied, context)
    }
    Text(
        "Сайт может задать более короткий срок. При достижении лимита сначала удаляются старые копии.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    SettingsGroup("Сохранение в галерею") {
        SettingsSwitch(
            "Чаты", saveChats.value, { enabled ->
                MediaPreferences.setGallery(context, GallerySource.Chats, enabled)
                // The preference is written before local state, so the switch only shows a value
                // that has already been stored.
                saveChats.value = enabled
            }, "Открытые фото и видео", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        )
        SettingsDivider()
        // The last argument is true only on Android 10 (API 29) and later, matching the note shown
        // below for older versions.
        SettingsSwitch(
            "Объявления", saveListings.value, { enabled ->
                MediaPreferences.setGallery(context, GallerySource.Listings, enabled)
                saveListings.value = enabled
            }, "Открытые фото", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        )
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Text("Автоматическое сохранение в галерею доступно с Android 10.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    SettingsGroup("Автоматическая загрузка") {
        AutomaticMediaContent(media, context, policies, chooser, roaming)
    }
    val current = chooser.value
    if (current != null) {
        // Null for "retention" and "limit", which are not kind names.
        val kind = media.firstOrNull { it.name == current }
        val options = when (current) {
            "retention" -> AppMediaCache.periods.map(::retentionLabel)
            "limit" -> AppMediaCache.sizes.map(::limitLabel)
            else -> AutoMedia.entries.map { it.label }
        }
        // `indexOf` gives -1 when the stored value is not among the options (for example 14 days
        // if `periods` lacks 14), and then no row is marked; a kind without a stored policy shows
        // `Always` as selected.
        val selected = when (current) {
            "retention" -> AppMediaCache.periods.indexOf(limits.value.days)
            "limit" -> AppMediaCache.sizes.indexOf(limits.value.megabytes)
            else -> AutoMedia.entries.indexOf(
                kind?.let { policies[it] } ?: AutoMedia.Always
            )
        }
        val title = when (current) {
            "retention" -> "Хранить медиа в кэше"
            "limit" -> "Лимит кэша"
            else -> kind?.label.orEmpty()
        }
        // Dismissing clears `chooser`, which removes this sheet on the next recomposition.
        AppBottomSheet({ chooser.value = null }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp)
            ) {
                Text(title, Modifier.padding(horizontal = 9.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
                options.forEachIndexed { index, label ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = index == selected,
                                role = Role.RadioButton,
                            ) {
                                // Retention and limit changes go through `updateLimits`, which
                                // closes the sheet and works in the background. A policy choice is
                                // saved at once and then closes the sheet itself.
                                when (current) {
                                    "retention" -> updateLimits(
                                        scope, chooser, busy, context, occupied, limits,
                                        limits.value.copy(days = AppMediaCache.periods[index]),
                                    )
                                    "limit" -> updateLimits(
                                        scope, chooser, busy, context, occupied, limits,
                                        limits.value.copy(megabytes = AppMediaCache.sizes[index]),
                                    )
                                    else -> kind?.let { target ->
                                        val policy = AutoMedia.entries[index]
                                        MediaPreferences.setPolicy(context, target, policy)
                                        policies[target] = policy
                                        chooser.value = null
                                    }
                                }
                            }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        SelectionCheck(index == selected)
                    }
                }
            }
        }
    }
}

/**
 * Applies `next` to the cache and re-measures it, keeping `busy` true while the work runs.
 */
private fun updateLimits(
    scope: CoroutineScope,
    chooser: MutableState<String?>,
    busy: MutableState<Boolean>,
    context: Context,
    occupied: MutableLongState,
    current: MutableState<MediaCacheLimits>,
    next: MediaCacheLimits,
) {
    // The sheet closes before the coroutine starts, so it does not stay open during the IO work.
    chooser.value = null
    busy.value = true
    scope.launch {
        try {
            // `current` is set only after the update and measurement return, so a failure leaves
            // the previous limits shown.
            occupied.longValue = withContext(Dispatchers.IO) { updateMediaCacheAndMeasure(context, next) }
            current.value = next
        } finally {
            // Runs even when the update throws, so `busy` does not stay true.
            busy.value = false
        }
    }
}

/**
 * Loads per-kind usage once, then lets the user clear one kind or the whole cache through a
 * confirmation dialog.
 */
@Composable
fun MediaStoragePage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sizes = remember { mutableStateOf<Map<CachedMedia, Long>>(emptyMap()) }
    // Starts true so the clear actions stay disabled until the first usage load finishes.
    val busy = remember { mutableStateOf(true) }
    val detail = remember { mutableStateOf<CachedMedia?>(null) }
    val confirmClear = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        sizes.value = withContext(Dispatchers.IO) { loadMediaUsage(context) }
        busy.value = false
    }
    // Sums all kinds; the initial empty map gives 0, so the clear button stays disabled.
    val total = sizes.value.values.sum()
    // Read on every recomposition rather than remembered, so it reflects limits saved on the
    // settings page.
    val limits = AppMediaCache.limits(context)
    val maximum = limits.maximumBytes
    SettingsGroup {
        MediaStorageContent(total, maximum, limits, busy, context)
    }
    SettingsGroup("По типам медиа") {
        MediaStoragePageItems(total, sizes, busy, context, detail, confirmClear)
    }
    // Resetting `detail` makes the dialog target the whole cache instead of a kind chosen earlier.
    Button(
        onClick = {
            detail.value = null
            confirmClear.value = true
        },
        enabled = !busy.value && total > 0,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
    ) {
        Text(
            if (total == 0L) "Очистить весь кэш"
            else "Очистить весь кэш · ${formatSize(context, total)}"
        )
    }
    if (confirmClear.value) {
        val target = detail.value
        // For example, clearing everything with photos at 3 MB and videos at 5 MB reports 8 MB; a
        // kind missing from the map reports 0.
        val released = if (target == null) total else sizes.value[target] ?: 0L
        AppAlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                MediaStoragePageClearButton(scope, context, target, confirmClear, busy, sizes)
            },
            dismissButton = {
                TextButton({ confirmClear.value = false }) { dismissText() }
            },
            title = {
                Text(
                    if (target == null) "Очистить весь кэш?"
                    else "Очистить кэш · ${target.label}?"
                )
            },
            text = {
                Text(
                    "Освободится ${formatSize(context, released)}. При следующем открытии файлы загрузятся заново."
                )
            },
        )
    }
}

/**
 * Uses the platform's short size format for the context's locale.
 */
internal fun formatSize(context: Context, bytes: Long): String =
    Formatter.formatShortFileSize(context, bytes)

// The label of the button that closes a confirmation without clearing.
@Composable
private fun dismissText() = Text("Отмена")

/**
 * -1 means keep forever; any value not listed, not only 1, falls through to the one-day label.
 */
internal fun retentionLabel(days: Int): String = when (days) {
    -1 -> "Всегда"
    7 -> "Неделю"
    30 -> "Месяц"
    180 -> "6 месяцев"
    else -> "День"
}

/**
 * -1 means no limit and 0 means the cache is off; 1024 is shown as 1 ГБ, and any other value keeps
 * megabytes, so 512 gives "512 МБ".
 */
internal fun limitLabel(megabytes: Int): String = when (megabytes) {
    -1 -> "Без лимита"
    0 -> "Выключен"
    1024 -> "1 ГБ"
    else -> "$megabytes МБ"
}
