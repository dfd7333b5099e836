/*
 * Builds an achievements screen from the JSON held in `model.content`. Entry rows become `Award`
 * values, split into an earned list and a sorted in-progress list. These feed a lazy column
 * holding a profile showcase, two filter chips and tappable rows. Tapping an award opens a details
 * sheet. The showcase editor sheet collects up to a limit of award codes; saving writes them to
 * the "featured" field with `model.edit` and then dispatches the feature action with
 * `model.action`. Which tab is shown, whether the editor is open and which award is detailed live
 * in Compose state, while the lists are rebuilt from the content on each recomposition.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps one JSON row to an `Award`. A blank code takes `fallbackCode`, and a blank description
 * takes "body". A `count` label needs `progress_target` above zero, and the current value is
 * clamped into `0..target`: target 5 with current 7 gives "5 из 5", and target 0 or a missing
 * target gives an empty string.
 */
private fun JSONObject.award(fallbackCode: String = ""): Award = Award(
    code = text(this, "code").ifBlank { fallbackCode },
    title = text(this, "title"),
    image = text(this, "image"),
    imageScale = optDouble("image_scale", DefaultMedalImageScale.toDouble()).toFloat(),
    description = text(this, "description").ifBlank { text(this, "body") },
    date = text(this, "earned_label"),
    earned = optBoolean("earned"),
    featured = optBoolean("featured"),
    progress = if (optBoolean("earned")) {
        // Earned awards never carry a progress value, so no bar is drawn for them.
        null
    } else {
        // `optDouble` with no default yields NaN for a missing or non-numeric key, and `isFinite`
        // turns that into null. A finite value is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        optDouble("progress").toFloat()
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
    },
    count = optInt("progress_target").takeIf { it > 0 }?.let { target ->
        val current = optInt("progress_current").coerceIn(0, target)
        "$current из $target"
    }.orEmpty(),
    group = text(this, "group_label"),
    rarity = medalRarityLabel(this),
)

/**
 * `showcase_limit` from the content is clamped to `1..MaxShowcaseLimit`, so 0 becomes 1 and 10
 * becomes 6.
 */
private const val MaxShowcaseLimit = 6
/**
 * Used when the content has no `showcase_limit`.
 */
private const val PreviousShowcaseLimit = 3

@Composable
fun AchievementsScreen(model: NativeModel) {
    val content = model.content
    // Draws nothing unless the content is for the achievements section.
    if (text(content, "section") != "achievements") return
    val entries = rows(content, "entries")
    val actions = rows(content, "actions")
    // Only the first field keyed "featured" counts. Its option ids act as fallback codes for
    // earned rows and also limit which awards the editor offers.
    val featuredField = rows(content, "fields").firstOrNull {
        text(it, "key") == "featured"
    }
    val fieldOptions = featuredField?.let { rows(it, "options") }.orEmpty()
    val optionIds = fieldOptions.map { text(it, "id") }
    // Earned rows without a code fall back to the featured option id at the same position.
    val earned = entries.filter { it.optBoolean("earned") }
        .mapIndexed { index, row -> row.award(optionIds.getOrNull(index).orEmpty()) }
    // A null progress sorts as 0, so the closest-to-done awards come first. `sortedByDescending`
    // is stable, so equal values keep the row order.
    val unearned = entries.filter { !it.optBoolean("earned") }
        .map { it.award() }
        .sortedByDescending { it.progress ?: 0f }
    // A present value array wins even if it is empty, which means nothing is selected. Only when
    // the field or its array is missing do the earned awards flagged `featured` supply the
    // selection.
    val selected = featuredField?.optJSONArray("value")?.let { array ->
        List(array.length()) { array.optString(it) }.toSet()
    } ?: earned.filter { it.featured }.map { it.code }.toSet()
    val showcaseLimit = content.optInt("showcase_limit", PreviousShowcaseLimit).coerceIn(1, MaxShowcaseLimit)
    // The showcase follows earned-list order, not the order of `selected`, and keeps only the
    // first `showcaseLimit` matches.
    val showcase = earned.filter { it.code in selected }.take(showcaseLimit)
    val featureAction = actions.firstOrNull {
        text(it, "action") == "account.achievements.feature"
    }
    // The deals button is tied to the first action whose `data.section` is "deals".
    val dealsAction = actions.firstOrNull { action ->
        action.optJSONObject("data")?.let { text(it, "section") } == "deals"
    }
    // The placeholder shows when `awards_enabled` is explicitly false (it defaults to true), or
    // when there are no entries, no actions and no featured field at all.
    val placeholderState = !content.optBoolean("awards_enabled", true) || (
        entries.isEmpty() &&
            actions.isEmpty() &&
            featuredField == null
        )
    // Starts on the earned tab unless that list is empty while in-progress awards exist.
    // `rememberSaveable` computes this once, so later content changes do not switch the tab.
    var showEarned by rememberSaveable { mutableStateOf(earned.isNotEmpty() || unearned.isEmpty()) }
    var editor by rememberSaveable { mutableStateOf(false) }
    // Plain `remember` means an open details sheet is not restored after the activity is
    // recreated.
    var detail by remember { mutableStateOf<Award?>(null) }
    // Editing needs a feature action and is blocked while the model is loading or working.
    val editEnabled = featureAction != null && !model.loading && !model.working

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = navigationScreenPadding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { ScreenHeading("Достижения") {} }
        if (placeholderState) {
            item {
                EmptyState(
                    title = "Достижения пока недоступны",
                    message = text(content, "message"),
                )
            }
        } else {
            // The showcase card appears only when at least one award has been earned.
            if (earned.isNotEmpty()) {
                item {
                    AwardShowcase(
                        awards = showcase,
                        limit = showcaseLimit,
                        enabled = editEnabled,
                        onEdit = { editor = true },
                        onAward = { detail = it },
                    )
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = showEarned,
                        onClick = { showEarned = true },
                        label = { Text("Полученные ${earned.size}") },
                    )
                    FilterChip(
                        selected = !showEarned,
                        onClick = { showEarned = false },
                        label = { Text("В процессе ${unearned.size}") },
                    )
                }
            }
            val visibleEntries = if (showEarned) earned else unearned
            // The title reads as "all opened" only on the in-progress tab with nothing in
            // progress; an empty earned tab gets the "no awards yet" title.
            if (visibleEntries.isEmpty()) {
                item {
                    EmptyState(
                        title = if (!showEarned && unearned.isEmpty()) "Все достижения открыты" else "Пока нет наград",
                        message = "Получите новое событие, чтобы продолжить коллекцию.",
                    )
                }
            }
            // Items have no key, so they are identified by position in the visible list.
            items(visibleEntries) { award ->
                AwardRow(award) { detail = award }
            }
            dealsAction?.let { action ->
                item {
                    FilledTonalButton(onClick = { model.action(action) }, modifier = Modifier.fillMaxWidth(), enabled = !model.loading && !model.working) {
                        Text("Скидки")
                    }
                }
            }
        }
    }

    detail?.let { award ->
        AwardDetails(award) { detail = null }
    }
    // The sheet also needs `featureAction`. If that action disappears, the sheet stops drawing
    // even though `editor` stays true.
    if (editor && featureAction != null) {
        AwardShowcaseEditor(
            awards = earned.filter { it.code in optionIds },
            selected = selected,
            limit = showcaseLimit,
            onClose = { editor = false },
            onSave = {
                model.edit("featured", JSONArray(it.toList()))
                model.action(featureAction)
                editor = false
            },
        )
    }
}

@Composable
private fun AwardShowcase(
    awards: List<Award>,
    limit: Int,
    enabled: Boolean,
    onEdit: () -> Unit,
    onAward: (Award) -> Unit,
) {
    ProfileCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "На витрине профиля",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            ProfileCaption("${awards.size} из $limit")
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = MedalTileArrangement,
        ) {
            // Every showcase slot is drawn; empty slots invite adding a medal.
            for (index in 0 until limit) {
                // Slot `index` shows the award at that position, or an add tile otherwise. With a
                // limit of 3 and one award, that gives one medal and two add tiles.
                val award = awards.getOrNull(index)
                if (award != null) {
                    MedalTile(award.image, award.title, award.imageScale) {
                        onAward(award)
                    }
                } else {
                    // Only the add tiles receive `enabled`; they open the editor through `onEdit`.
                    MedalTile(
                        image = null,
                        title = "Добавить медаль на витрину",
                        enabled = enabled,
                        onClick = onEdit,
                    )
                }
            }
        }
        // Opens the same editor as the empty slots and follows the same enabled rule.
        TextButton(onClick = onEdit, modifier = Modifier.align(Alignment.End), enabled = enabled) {
            Text("Веерный предпросмотр")
        }
    }
}

@Composable
internal fun AwardRow(award: Award, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MedalArt(award.image, size = 44.dp, scale = award.imageScale)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(award.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // For earned awards the caption prefers "on showcase", then the earned date, then
                // a plain "received" label.
                if (award.earned) {
                    ProfileCaption(
                        when {
                            award.featured -> "На витрине"
                            award.date.isNotBlank() -> award.date
                            else -> "Получена"
                        },
                    )
                } else {
                    // In-progress awards show the count label, or the group label when there is no
                    // count. Nothing is shown when both are blank.
                    val detail = award.count.ifBlank { award.group }
                    if (detail.isNotBlank()) ProfileCaption(detail)
                    // The bar appears only when a finite progress value was parsed.
                    award.progress?.let { progress ->
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        )
                    }
                }
            }
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun AwardDetails(award: Award, onClose: () -> Unit) {
    // The sheet is capped at 72% of the screen height, and its content scrolls inside that cap.
    val maxSheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.72f
    AppBottomSheet(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MedalArt(award.image, size = 60.dp, scale = award.imageScale)
            Text(award.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            if (award.earned) {
                // The earned date is appended to the label when present.
                ProfileSuccess(if (award.date.isBlank()) "Получена" else "Получена ${award.date}")
            }
            if (award.description.isNotBlank()) {
                Text(award.description, style = MaterialTheme.typography.bodyMedium)
            }
            if (award.rarity.isNotBlank()) ProfileCaption(award.rarity)
            // The count is shown only for awards not yet earned, matching `count` being meaningful
            // only with a progress target.
            if (!award.earned && award.count.isNotBlank()) ProfileCaption(award.count)
            award.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            FilledTonalButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) {
                Text("Закрыть")
            }
        }
    }
}

@Composable
private fun AwardShowcaseEditor(
    awards: List<Award>,
    selected: Set<String>,
    limit: Int,
    onClose: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    // The local choice restarts from the incoming selection whenever it changes.
    var chosen by remember(selected) { mutableStateOf(selected) }
    // This sheet's cap is 78% of the screen height, slightly taller than the details sheet.
    val maxSheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.78f
    AppBottomSheet(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Витрина профиля", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            ProfileCaption("${chosen.size} из $limit")
            awards.forEach { award ->
                val checked = award.code in chosen
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MedalArt(award.image, size = 44.dp, scale = award.imageScale)
                    Text(award.title, modifier = Modifier.weight(1f))
                    // A checked box can always be unchecked. An unchecked one is enabled only
                    // while the chosen set is below the limit, so with a limit of 3 and 3 chosen
                    // every unchecked box is disabled.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { chosen = if (it) chosen + award.code else chosen - award.code },
                        enabled = checked || chosen.size < limit,
                    )
                }
            }
            // Save is enabled only when the set differs from the incoming selection. Set equality
            // ignores order, so checking a box and then unchecking it disables Save again.
            FilledTonalButton(
                onClick = { onSave(chosen) },
                modifier = Modifier.fillMaxWidth(),
                enabled = chosen != selected,
            ) {
                Text("Сохранить")
            }
        }
    }
}
