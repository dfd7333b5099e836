/*
 * Builds a short preview of a listing's characteristics, and a bottom sheet that shows all of them
 * alongside grouped specifications fetched for an optional catalogue listing id. The sheet keeps
 * the fetched response, a loading flag and a retry counter in state keyed by that id. A launched
 * effect runs the fetch whenever the id or the counter changes. The list content is derived from
 * those values on each recomposition: the listing's own rows always appear, and catalogue groups
 * follow them only when a complete response arrived.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * The preview is capped at this many rows before the colour row may be appended, so the result can
 * hold seven.
 */
internal const val CAR_SPECIFICATIONS_PREVIEW_COUNT = 6

private val carPreviewLabels = listOf(
    "Год выпуска",
    "Пробег",
    "Топливо",
    "Мощность",
    "Коробка передач",
    "Привод"
)

// Known labels come first in the fixed order; the colour row is appended if it did not make the cut.
internal fun carSpecificationsPreview(details: List<JSONObject>): List<JSONObject> {
    // sortedBy is stable: rows with a known label order by its position in carPreviewLabels, and
    // every unknown label maps to carPreviewLabels.size, so those rows keep their original
    // relative order after all known ones. For example, labels [Цвет автомобиля, Пробег, Год
    // выпуска] sort to [Год выпуска, Пробег, Цвет автомобиля].
    val preview = details
        .sortedBy { item ->
            carPreviewLabels.indexOf(item.text("label")).takeIf { it >= 0 } ?: carPreviewLabels.size
        }
        .take(CAR_SPECIFICATIONS_PREVIEW_COUNT)
    // Only the first row with this label is taken. Because it is the same object drawn from
    // details, preview.contains finds it when it already made the cut, so it is never added twice.
    val color = details.firstOrNull { it.text("label") == "Цвет автомобиля" }
    return if (color == null || preview.contains(color)) preview else preview + color
}

@Composable
internal fun VehicleSpecificationsSheet(
    title: String,
    details: List<JSONObject>,
    catalogListingId: Long?,
    onClose: () -> Unit
) {
    // Each of these three states is remembered per catalogListingId, so switching ids drops the
    // old response and retry count. loading starts true for a non-null id so the placeholder shows
    // before the effect has run.
    var response by remember(catalogListingId) { mutableStateOf<JSONObject?>(null) }
    var loading by remember(catalogListingId) { mutableStateOf(catalogListingId != null) }
    var attempt by remember(catalogListingId) { mutableIntStateOf(0) }
    // Runs again when the id changes or attempt grows. With a null id it returns at once, leaving
    // loading false and response null, so only the listing rows show.
    LaunchedEffect(catalogListingId, attempt) {
        if (catalogListingId == null) return@LaunchedEffect
        loading = true
        try {
            response = NativeApi().vehicleSpecifications(catalogListingId)
        } catch (cancelled: CancellationException) {
            // Rethrown so that a fetch cancelled by a key change or by leaving the composition is
            // not recorded as a failure.
            throw cancelled
        } catch (error: Exception) {
            // Any other failure clears the response, which leaves groups empty and turns on the
            // unavailable notice once loading ends.
            response = null
        } finally {
            loading = false
        }
    }
    // A response flagged partial is discarded, as if the fetch had failed.
    val payload = response?.takeIf { !it.optBoolean("partial") }
    val groups = payload?.rows("groups").orEmpty()
    // True after a finished fetch that threw, was partial or had no groups. For example, with id
    // 42 and a fetch that threw, loading is false and groups is empty, so the notice with its
    // retry button appears.
    val unavailable = catalogListingId != null && !loading && groups.isEmpty()

    AppBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.83f).padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Все характеристики",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onClose) { Icon(Icons.Outlined.Close, "Close") }
            }
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                if (loading) {
                    item { ListingCharacteristicsPlaceholder() }
                }
                if (unavailable) {
                    item {
                        Column {
                            Text(
                                text = "Справочник временно недоступен. Ниже данные из объявления.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Bumping attempt re-keys the LaunchedEffect, which sets loading true
                            // and fetches again.
                            TextButton(onClick = { attempt += 1 }) { Text("Повторить") }
                        }
                    }
                }
                // This heading appears only when catalogue groups follow, to separate the
                // listing's own rows from them.
                if (groups.isNotEmpty()) {
                    item {
                        Text("Данные из объявления", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                }
                // The listing's own rows are always rendered, whether the catalogue loaded, failed
                // or is still loading.
                items(details) { row -> ListingCharacteristicRow(row) }
                if (groups.isNotEmpty()) {
                    item {
                        Text(
                            "Характеристики",
                            modifier = Modifier.padding(top = 8.dp),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
                // Each group contributes a title item followed by one item per row.
                groups.forEach { group ->
                    item { Text(group.text("title"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
                    items(group.rows("rows")) { row -> ListingCharacteristicRow(row) }
                }
            }
        }
    }
}

/** Shown above the listing's own rows while the reference catalogue is loading. */
@Composable
internal fun ListingCharacteristicsPlaceholder() {
    LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
}
