/*
 * Lets the user pick a meeting point for a chat message and shows a picked point as a card that
 * opens a map. In the picker sheet, three sources all end in the local select step: typed text
 * that is either parsed as coordinates or passed to geocode, the device location with a
 * reverse-geocoded address, and the map picker. Only one lookup runs at a time, because the lookup
 * state disables the inputs and is reset in finally blocks. Done hands the selected point to
 * onChoose. Shared helpers check coordinate ranges, format coordinates with five decimals and
 * build map links, which the map button opens in the maps app or, if that fails, as a web link.
 */
package ru.syrarix.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.MutableState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun ChatMeetingPicker(
    onChoose: (ChatMeetingPoint) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // query, point and selectingOnMap use rememberSaveable, so they survive recreation. lookup,
    // feedback and candidates use plain remember, so they reset and no lookup counts as running
    // after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var point by rememberSaveable(stateSaver = meetingPointSaver) { mutableStateOf<ChatMeetingPoint?>(null) }
    var selectingOnMap by rememberSaveable { mutableStateOf(false) }
    // A non-null lookup means a search is running. It disables every input, and each lookup
    // function returns early while it is set.
    var lookup by remember { mutableStateOf<MeetingLookup?>(null) }
    var feedback by remember { mutableStateOf("") }
    var candidates by remember { mutableStateOf(listOf<AddressPoint>()) }

    // Picking a point clears the candidate list and any message, so an earlier result or error
    // never shows beside the new point.
    fun select(chosen: ChatMeetingPoint) {
        point = chosen
        candidates = emptyList()
        feedback = ""
    }

    fun findAddress() {
        // Input with fewer than three characters after trimming is ignored. For example, "  ab "
        // does nothing.
        if (lookup != null || query.trim().length < 3) return
        val address = query.trim()
        // Typed coordinates skip geocoding. For example, "55.75, 37.61" selects latitude 55.75 and
        // longitude 37.61 at once, with an empty address. "86, 10" fails the latitude range, so it
        // is geocoded as text.
        parseMeetingCoordinates(address)?.let {
            select(it)
            return
        }
        candidates = emptyList()
        feedback = ""
        lookup = MeetingLookup.Address
        // The finally block clears lookup however the coroutine ends, so the inputs are enabled
        // again after an error or cancellation.
        scope.launch {
            try {
                candidates = geocode(context, address)
                if (candidates.isEmpty()) {
                    feedback = "Адрес не найден. Уточните город и улицу или поставьте точку на карте."
                }
            } finally {
                lookup = null
            }
        }
    }

    fun useLocation() {
        if (lookup != null) return
        lookup = MeetingLookup.Location
        feedback = ""
        candidates = emptyList()
        scope.launch {
            try {
                // A missing fix and a fix that takes longer than 12 seconds both give null. A
                // latitude beyond ±85 also gives null through meetingCoordinates, and all three
                // cases show the same message.
                val device = withTimeoutOrNull(12_000) { currentLocation(context) }
                val fix = device?.let { meetingCoordinates(it.latitude, it.longitude) }
                if (fix == null) {
                    feedback = "Не удалось определить местоположение. Найдите адрес или поставьте точку на карте."
                    return@launch
                }
                val geocoded = geocode(context, latitude = fix.latitude, longitude = fix.longitude)
                // The address is the first reverse-geocoded label, or empty when there is none.
                // The card then falls back to the coordinate label.
                select(fix.copy(address = geocoded.firstOrNull()?.label.orEmpty()))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                feedback = "Геолокация недоступна. Адрес можно найти вручную."
            } finally {
                lookup = null
            }
        }
    }

    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The result map is ignored, and the permission is checked again through
        // hasCityPermission. Lookup starts only when that check passes.
        if (hasCityPermission(context)) useLocation()
        else feedback = "Чтобы использовать текущее место, разрешите точную геолокацию. Поиск адреса доступен без неё."
    }

    AppBottomSheet(onDismissRequest = onClose) {
        val focusManager = LocalFocusManager.current
        val selected = point
        // While picking on the map, the map picker replaces the whole sheet content. A choice
        // there goes through select and returns to the form.
        if (selectingOnMap) {
            ChatMeetingMapPicker(
                point = selected,
                onBack = { selectingOnMap = false },
                onChoose = {
                    select(it)
                    selectingOnMap = false
                }
            )
        } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Место встречи",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            CompactSearchField(
                value = query,
                onValueChange = {
                    query = it.take(255)
                    candidates = emptyList()
                    feedback = ""
                },
                placeholder = "Город, улица, дом",
                onSearch = { focusManager.clearFocus(); findAddress() },
                enabled = lookup == null
            )
            if (candidates.isNotEmpty()) {
                SettingsGroup("Найденные адреса") {
                    candidates.forEach { candidate ->
                        Text(
                            candidate.label,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The candidate's label becomes the point's address, so the card
                                // shows it instead of raw coordinates.
                                select(ChatMeetingPoint(candidate.latitude, candidate.longitude, candidate.label))
                            }
                        )
                    }
                }
            }
            selected?.let {
                // An empty address falls back to the formatted coordinates.
                MeetingPointCard("Точка встречи", it.address.ifBlank { it.coordinateLabel() })
                MeetingStatus("Точка добавится к черновику сообщения.")
            }
            // While a lookup runs, its progress text replaces any feedback. Feedback shows only
            // when idle and not blank.
            when (lookup) {
                null -> feedback.takeIf { it.isNotBlank() }?.let { MeetingStatus(it) }
                MeetingLookup.Address -> MeetingStatus("Ищем адрес…")
                MeetingLookup.Location -> MeetingStatus("Определяем местоположение…")
            }
            if (lookup != null) LinearProgressIndicator(Modifier.fillMaxWidth())
            FilledTonalButton(
                onClick = { focusManager.clearFocus(); selectingOnMap = true },
                enabled = lookup == null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("На карте") }
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    if (hasCityPermission(context)) useLocation()
                    else locationPermission.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                },
                enabled = lookup == null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Текущее место") }
            Button(
                onClick = { selected?.let(onChoose) },
                enabled = lookup == null && selected != null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Готово") }
        }
        }
    }
}

/**
 * A null point is saved as an empty list. A point is saved as latitude, longitude and address in
 * that order, and restore reads them back by position.
 */
private val meetingPointSaver = listSaver<ChatMeetingPoint?, Any>(
    save = { point ->
        if (point == null) emptyList() else listOf(point.latitude, point.longitude, point.address)
    },
    restore = { value ->
        ChatMeetingPoint(value[0] as Double, value[1] as Double, value[2] as String)
    }
)

private val meetingCoordinateInput =
    Regex("""\s*([+-]?\d{1,2}(?:\.\d{1,9})?)\s*[,; ]\s*([+-]?\d{1,3}(?:\.\d{1,9})?)\s*""")

/**
 * Latitude is limited to ±85 rather than ±90. Values outside the range give null, and every caller
 * then treats the input as unusable.
 */
fun meetingCoordinates(latitude: Double, longitude: Double): ChatMeetingPoint? =
    if (latitude in -85.0..85.0 && longitude in -180.0..180.0) ChatMeetingPoint(latitude, longitude)
    else null

fun ChatMeetingPoint.coordinateLabel(): String =
    String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude)

private fun parseMeetingCoordinates(value: String): ChatMeetingPoint? {
    // matchEntire requires the whole string to match the pattern, so text such as "55.7, 37.6 Main
    // St" is not taken as coordinates.
    val match = meetingCoordinateInput.matchEntire(value) ?: return null
    val latitude = match.groupValues[1].toDouble()
    val longitude = match.groupValues[2].toDouble()
    return meetingCoordinates(latitude, longitude)
}

@Composable
private fun MeetingPointCard(title: String, subtitle: String) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth()
    ) {
        MeetingPointDetails(title, subtitle)
    }
}

@Composable
private fun MeetingPointDetails(title: String, subtitle: String) {
    Row(
        Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            // The icon has no content description because the title and subtitle carry the meaning
            // for accessibility.
            Icon(
                painterResource(R.drawable.kd_chat_pin),
                null,
                modifier = Modifier.padding(8.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun MeetingStatus(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    )
}

@Composable
fun ChatMeetingMapButton(
    point: ChatMeetingPoint,
    onLongClick: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on point, so the failure message is reset when the card shows a different point.
    var failed by remember(point) { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.Start) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.widthIn(max = 276.dp).fillMaxWidth()
        ) {
            Box {
                Column {
                    ChatMeetingMapPreview(point, Modifier.fillMaxWidth().height(132.dp))
                    MeetingPointDetails("Открыть в Яндекс Картах", point.coordinateLabel())
                }
                // This transparent layer covers the preview and the details, so the whole card is
                // one click target with an optional long click and one description.
                Box(
                    Modifier
                        .matchParentSize()
                        .combinedClickable(
                            onClickLabel = "Открыть место встречи в Яндекс Картах",
                            role = Role.Button,
                            onLongClick = onLongClick
                        ) {
                            // openMeetingMap returns true when either link could be started, so
                            // the message appears only when both fail.
                            failed = !openMeetingMap(context, point)
                        }
                        .semantics { contentDescription = "Место встречи, ${point.coordinateLabel()}" }
                )
            }
        }
        if (failed) {
            MeetingStatus("На устройстве не удалось открыть карту.")
        }
    }
}

fun ChatMeetingPoint.yandexMapLink(web: Boolean): String {
    // The position is written longitude first, then latitude, as the link expects. For latitude
    // 55.75 and longitude 37.61 it reads "37.61000,55.75000". The web form also centres the map on
    // the same position.
    val position = String.format(Locale.ROOT, "%.5f,%.5f", longitude, latitude)
    return if (web) "https://yandex.ru/maps/?pt=$position&ll=$position&z=16"
    else "yandexmaps://maps.yandex.ru/?pt=$position&z=16&l=map"
}

private fun openMeetingMap(context: Context, point: ChatMeetingPoint): Boolean {
    fun start(intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
    // The app link is limited to one package, so it opens only that app and does not show a
    // chooser.
    val app = Intent(Intent.ACTION_VIEW, Uri.parse(point.yandexMapLink(web = false)))
        .setPackage("ru.yandex.yandexmaps")
    if (start(app)) return true
    // The web link has no package, so any app that can view the URL may open it.
    return start(Intent(Intent.ACTION_VIEW, Uri.parse(point.yandexMapLink(web = true))))
}

/** The device position for a meeting point: a fix up to 30 s old and within 100 m, or null. */
suspend fun currentLocation(context: Context): Location? = findGpsLocation(context, false, 100f) { it }

/** Takes a found address as the meeting point and clears the candidates and feedback. */
internal fun selectPoint(
    selectedPoint: MutableState<ChatMeetingPoint?>,
    candidates: MutableState<List<AddressPoint>>,
    feedback: MutableState<String>,
    point: ChatMeetingPoint,
) {
    selectedPoint.value = point
    candidates.value = emptyList()
    feedback.value = ""
}

/** The map area of a meeting point card: the pin on a map-coloured field. */
@Composable
fun ChatMeetingMapPreview(point: ChatMeetingPoint, modifier: Modifier) {
    Box(
        modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painterResource(R.drawable.kd_chat_pin),
            null,
            Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/** The meeting point waiting in the composer, with a button that takes it off the draft. */
@Composable
fun ChatMeetingPointDraft(point: ChatMeetingPoint, model: NativeModel, meeting: MutableState<ChatMeetingPoint?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the details take the free width, so the close button stays at the end of
        // the row.
        Box(Modifier.weight(1f)) {
            MeetingPointDetails("Точка встречи", point.address.ifBlank { point.coordinateLabel() })
        }
        // Setting the shared meeting state to null removes the point from the draft. The button is
        // disabled while the model is working.
        IconButton({ meeting.value = null }, enabled = !model.working) {
            Icon(Icons.Rounded.Close, "Убрать точку встречи")
        }
    }
}
