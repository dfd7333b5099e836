/*
 * Lets the user pick a catalog locality and can suggest one from the device position. Saved
 * choices are read from shared preferences, falling back to WHOLE_REGION. findGpsLocation checks
 * permissions, picks enabled providers and returns the first fix that passes isValidFix and that
 * the caller's resolve maps to a non-null value. It tries cached fixes first, then live updates.
 * resolveCity matches a fix to the nearest settlement center whose normalized name appears in the
 * offered choices. Centers come from localityCenters. LocalityPicker shows the list filtered
 * through the same localityKey normalization and hands detection and selection back to the caller
 * and to AppLocality.
 */
package ru.syrarix.android

import android.app.Application
import android.content.Context
import android.location.LocationManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationRequestCompat
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import java.util.Locale
import kotlin.math.sqrt

private const val defaultLocality = "Вся Калининградская область"

class AppLocality(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("locality", Context.MODE_PRIVATE)
    private val api = NativeApi()
    private val centers by lazy { localityCenters(app) }
    private var detection: Job? = null

    var selected by mutableStateOf(savedCatalogLocality(app))
        private set
    var items by mutableStateOf(readCachedList())
        private set
    var detecting by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var status by mutableStateOf("")
        private set
    var detectedCity by mutableStateOf<String?>(null)
        private set

    fun choose(city: String) {
        // Names not in the current list are ignored.
        if (city in items) {
            endDetection()
            save(city)
        }
    }

    fun refreshList() {
        if (loading) return
        viewModelScope.launch {
            loading = true
            try {
                loadList()
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown so it is not reported as a load failure.
                throw throwable
            } catch (_: Exception) {
                // A size of 1 means only the default entry is present, so nothing usable is
                // cached. The error shows only then.
                if (items.size == 1) status = "Не удалось загрузить список. Повторите попытку."
            } finally {
                loading = false
            }
        }
    }

    fun detect() {
        if (detecting) return
        val application = getApplication<Application>()
        if (!hasCatalogLocationPermission(application)) return
        detecting = true
        detectedCity = null
        status = "Определяем населённый пункт…"
        // The list loads in parallel. resolveCity reads items when a location arrives, so it
        // matches against whatever list is current at that moment.
        refreshList()
        detection = viewModelScope.launch {
            try {
                if (!LocationManagerCompat.isLocationEnabled(application.getSystemService(LocationManager::class.java))) {
                    status = "Геолокация выключена в Android. Включите её или выберите город вручную."
                    return@launch
                }
                // Set once any location was received, even if no locality matched it
                var localityFound = false
                detectedCity = findGpsLocation(application, false, 4_000f, true) { candidate ->
                    localityFound = true
                    resolveCity(candidate, items, centers)
                }
                status = when {
                    detectedCity != null -> "Проверьте найденный населённый пункт"
                    localityFound -> "Местоположение получено, но населённый пункт не найден. Выберите его из списка."
                    else -> "Не удалось получить координаты. Повторите попытку или выберите населённый пункт из списка."
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (_: Exception) {
                status = "Геолокация недоступна. Выберите населённый пункт из списка."
            } finally {
                // A cancelled job leaves the flag alone because endDetection has already cleared
                // it, and a newer detect() may have set it again.
                if (isActive) detecting = false
            }
        }
    }

    fun permissionDenied() {
        status = "Разрешите геолокацию в настройках Android или выберите город из списка."
    }

    fun endDetection() {
        detection?.cancel()
        detection = null
        detecting = false
        detectedCity = null
        status = ""
    }

    private suspend fun loadList(): List<String> {
        val raw = api.call("localities").getJSONArray("items")
        val names = names(raw)
        items = names
        prefs.edit { putString("catalog", raw.toString()) }
        // A saved city missing from the new list falls back to the whole-region default.
        if (selected !in names) save(defaultLocality)
        return names
    }

    private fun save(city: String) {
        selected = city
        prefs.edit { putString("selected", city) }
    }

    private fun readCachedList(): List<String> = try {
        // With no cache, the list is the default plus the distinct center names. Unparsable cached
        // JSON yields only the default.
        prefs.getString("catalog", null)?.let { names(JSONArray(it)) } ?: listOf(defaultLocality) + centers.map { it.name }.distinct()
    } catch (_: Throwable) { listOf(defaultLocality) }

    private fun names(raw: JSONArray): List<String> {
        // Blank names and names over 150 characters are dropped. The default always comes first,
        // e.g. ["A", "", "A"] gives [default, "A"].
        val names = (0 until raw.length()).map { raw.optString(it) }.filter { it.isNotBlank() && it.length <= 150 }
        return (listOf(defaultLocality) + names).distinct()
    }
}

/**
 * Default locality and a sentinel value. LocalityPicker and LocalityOption compare against it to
 * show the whole-region entry differently.
 */
const val WHOLE_REGION = "Вся Калининградская область"

/**
 * Reads key "selected" from the private "locality" preferences (mode 0). It returns WHOLE_REGION
 * when nothing has been stored, so the result is never null.
 */
fun savedCatalogLocality(context: Context): String =
    context.getSharedPreferences("locality", 0)
        .getString("selected", WHOLE_REGION)
        ?: WHOLE_REGION

/**
 * Only fine location counts here, so a coarse-only grant returns false.
 */
fun hasCityPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * True when either fine or coarse location is granted.
 */
fun hasCatalogLocationPermission(context: Context): Boolean =
    hasCityPermission(context) ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

/**
 * Returns the first resolved fix, or null when permission is missing, no requested provider is
 * enabled, nothing resolves within 30 seconds, or no provider accepted a request and no cached fix
 * resolves. resolve returning null means "keep looking", so it doubles as the acceptance test for
 * a fix.
 */
@SuppressLint("MissingPermission")
suspend fun <T : Any> findGpsLocation(
    context: Context,
    useFreshLocation: Boolean,
    maxAccuracy: Float,
    allowApproximate: Boolean = false,
    resolve: (Location) -> T?,
): T? {
    val preciseAllowed = hasCityPermission(context)
    // Coarse permission alone is enough only when the caller opts in with allowApproximate.
    val approximateAllowed =
        allowApproximate && hasCatalogLocationPermission(context)
    if (!preciseAllowed && !approximateAllowed) return null
    val manager = context.getSystemService(LocationManager::class.java)
    // GPS is requested only with fine permission. Network and "fused" are added only when
    // approximate results are allowed. Any provider that is not currently enabled is then dropped.
    val providers =
        buildList {
            if (preciseAllowed) add(LocationManager.GPS_PROVIDER)
            if (allowApproximate) {
                add(LocationManager.NETWORK_PROVIDER)
                add("fused")
            }
        }.filter { manager.getProviders(true).contains(it) }
    if (providers.isEmpty()) return null
    // A fresh request accepts fixes up to 5 s old, otherwise up to 30 s.
    val maxAgeMillis = if (useFreshLocation) 5_000L else 30_000L

    // Cached fixes are only tried first when freshness is not demanded. A fresh request always
    // waits for at least one live or last-known check inside the loop.
    if (!useFreshLocation) {
        recentResult(providers, resolve, manager, maxAgeMillis, maxAccuracy)?.let {
            return it
        }
    }
    val updates = Channel<Location>(Channel.BUFFERED)
    // Every update is pushed into the buffered channel, and the loop below consumes it. The
    // listener is shared by all providers so one removeUpdates call stops them all.
    val listener = LocationListenerCompat(updates::trySend)
    // Asks for updates about every 750 ms, but no more often than every 300 ms. High accuracy is
    // used only with fine permission.
    val request =
        LocationRequestCompat.Builder(750L)
            .setMinUpdateIntervalMillis(300L)
            .setQuality(
                if (preciseAllowed) {
                    LocationRequestCompat.QUALITY_HIGH_ACCURACY
                } else {
                    LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY
                },
            ).build()
    return try {
        // Each provider is registered separately and failures are captured per provider. One
        // provider throwing does not stop the others from starting.
        val started =
            providers.map { provider ->
                runCatching {
                    LocationManagerCompat.requestLocationUpdates(
                        manager,
                        provider,
                        request,
                        ContextCompat.getMainExecutor(context),
                        listener,
                    )
                }
            }
        // If no provider could be started, there is nothing to wait for, so only one cached check
        // is made.
        if (started.none(Result<Unit>::isSuccess)) {
            recentResult(providers, resolve, manager, maxAgeMillis, maxAccuracy)
        } else {
            // Overall limit of 30 s. The inner loop only ends when resolve returns a value, so the
            // timeout is what yields null.
            withTimeoutOrNull(30_000L) {
                var result: T? = null
                while (result == null) {
                    // Without a fresh update in time, fall back to the last known fixes.
                    val current = withTimeoutOrNull(1_400L) { updates.receive() }
                    result =
                        if (current == null) {
                            recentResult(providers, resolve, manager, maxAgeMillis, maxAccuracy)
                        } else if (isValidFix(maxAgeMillis, maxAccuracy, current)) {
                            // A live fix is resolved only when it passes the same age and accuracy
                            // checks as cached fixes. A rejected fix leaves result null and the
                            // loop waits again.
                            resolve(current)
                        } else {
                            null
                        }
                }
                result
            }
        }
    } finally {
        // Runs on success, timeout and cancellation alike, so updates never outlive this call.
        LocationManagerCompat.removeUpdates(manager, listener)
        updates.cancel()
    }
}

/**
 * A fix passes when its age is between -1 s and maxAgeMillis and it reports an accuracy between 0
 * and maxAccuracyMeters. For example, a 12 s old fix with 40 m accuracy passes for maxAgeMillis
 * 30000 and maxAccuracy 50, but fails with the fresh limit of 5000.
 */
private fun isValidFix(
    maxAgeMillis: Long,
    maxAccuracyMeters: Float,
    location: Location,
): Boolean =
    SystemClock.elapsedRealtime()
        .minus(location.elapsedRealtimeNanos / 1_000_000L)
        .let { age ->
            // Fall back to wall-clock time when the realtime stamp is missing or implausible.
            (if (location.elapsedRealtimeNanos / 1_000_000L > 0L && age >= -1_000L) age else {
                // Wall-clock age, used when the elapsed-realtime stamp is zero or more than 1 s in
                // the future.
                System.currentTimeMillis() - location.time
            })
        }
        .let { age -> age in -1_000L..maxAgeMillis }
        .let { fresh ->
            fresh &&
                location.hasAccuracy() &&
                location.accuracy in 0f..maxAccuracyMeters
        }

/**
 * Collects the last known fix of every provider and keeps the valid ones. It tries them from best
 * (smallest) accuracy to worst and returns the first that resolve maps to non-null. Providers that
 * throw are skipped.
 */
private fun <T : Any> recentResult(
    providers: List<String>,
    resolve: (Location) -> T?,
    manager: LocationManager,
    maxAgeMillis: Long,
    maxAccuracyMeters: Float,
): T? =
    providers
        .mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }
                .getOrNull()
                ?.takeIf { isValidFix(maxAgeMillis, maxAccuracyMeters, it) }
        }
        .sortedBy(Location::getAccuracy)
        .firstNotNullOfOrNull(resolve)

/**
 * Normalizes names for matching. It trims, lowercases with the root locale and replaces ё with е.
 * It also strips one leading settlement-type word followed by whitespace, so a name with or
 * without that prefix yields the same key. An empty string stays empty.
 */
private fun localityKey(value: String): String =
    value.trim()
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .replace(Regex("^(город|поселок|село|деревня)\\s+"), "")

/**
 * Parses the bundled TSV asset on every call. Blank lines and lines starting with '#' are skipped.
 * Each remaining line must have name, latitude, longitude and integer population in that order. A
 * short line or a non-numeric field throws.
 */
internal fun localityCenters(context: Context): List<LocalityCenter> =
    context.assets.open("locality-centers.tsv")
        .bufferedReader()
        .useLines { lines ->
            lines.filterNot { it.isBlank() || it.startsWith('#') }
                .map { line ->
                    line.split('\t').let { values ->
                        LocalityCenter(
                            name = values[0],
                            latitude = values[1].toDouble(),
                            longitude = values[2].toDouble(),
                            population = values[3].toInt(),
                        )
                    }
                }
                .toList()
        }

/**
 * Returns the choice whose center is nearest to the fix among those within their catchment radius,
 * or null. Centers whose normalized name matches no choice are ignored.
 */
internal fun resolveCity(
    location: Location,
    choices: List<String>,
    centers: List<LocalityCenter>,
): String? {
    // Only fixes inside the region's bounding box are matched.
    if (location.latitude !in 54.25..55.35 || location.longitude !in 19.60..22.95) {
        return null
    }
    // Choices are indexed by normalized key. If two choices share a key, the later one wins.
    val byKey = choices.associateBy(::localityKey)
    return centers.mapNotNull { center ->
        byKey[localityKey(center.name)]?.let { choice ->
            val distance = FloatArray(1)
            // Straight-line distance in meters, written into distance[0].
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                center.latitude,
                center.longitude,
                distance,
            )
            // Accuracy is clamped so a very poor fix can widen the radius by at most 1300 m (2000
            // × 0.65).
            val accuracy = location.accuracy.coerceIn(0f, 2_000f)
            // Larger settlements get a wider catchment radius.
            val maxDistance =
                (1_200.0 + sqrt(center.population.toDouble()) * 11)
                    .coerceIn(1_200.0, 9_000.0) + accuracy * 0.65
            if (distance[0] <= maxDistance) choice to distance[0] else null
        }
    }.minByOrNull(Pair<String, Float>::second)?.first
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocalityPicker(
    model: AppLocality,
    onDetect: () -> Unit,
    onClose: () -> Unit,
) {
    // The query survives configuration changes. Filtering is recomputed only when the items or the
    // normalized query change.
    var query by rememberSaveable { mutableStateOf("") }
    val focus = LocalFocusManager.current
    val colors = MaterialTheme.colorScheme
    // An empty query normalizes to an empty key, which every name contains, so the full list is
    // shown.
    val normalizedQuery = localityKey(query)
    val filtered = remember(model.items, normalizedQuery) {
        model.items.filter { localityKey(it).contains(normalizedQuery) }
    }
    // Keyed on Unit, so the list is refreshed once each time the picker enters composition.
    LaunchedEffect(Unit) { model.refreshList() }
    AppBottomSheet(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(.85f)
                .padding(horizontal = 16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier
                        .weight(1f)
                        .padding(top = 5.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        "Населённый пункт",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.semantics { heading() },
                    )
                    // The current selection is shown as a subtitle. It is hidden only when the
                    // selection is the whole region and that entry is visible in the filtered
                    // list.
                    if (model.selected != WHOLE_REGION || WHOLE_REGION !in filtered) {
                        Text(
                            model.selected,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.onSurfaceVariant,
                        )
                    }
                }
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, "Закрыть")
                }
            }
            LazyColumn(
                contentPadding = PaddingValues(top = 12.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                item("search") {
                    CompactSearchField(
                        value = query,
                        placeholder = "Поиск населённого пункта",
                        onValueChange = { query = it },
                        trailing = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, "Очистить") } },
                        onSearch = focus::clearFocus,
                        autoFocus = false,
                    )
                }
                // Focus is cleared before detection so the keyboard closes. The detection itself
                // is left to the caller through onDetect.
                item("detect") {
                    FilledTonalButton(
                        onClick = {
                            focus.clearFocus()
                            onDetect()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(painterResource(R.drawable.ic_my_location), null, Modifier.padding(end = 8.dp))
                        Text("Найти по местоположению")
                    }
                }
                if (model.loading) {
                    item("loading") { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                }
                // Marked as a polite live region so accessibility services announce status changes
                // without interrupting.
                if (model.status.isNotBlank()) {
                    item("status") {
                        Text(
                            model.status,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.onSurfaceVariant,
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                    }
                }
                // Appears only when the model has a detected city. Choosing it selects the city
                // and closes the sheet, like a list tap does.
                model.detectedCity?.let { city ->
                    item("detected") {
                        FilledTonalButton(
                            onClick = {
                                model.choose(city)
                                onClose()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                "Выбрать $city",
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // "Not found" is shown only after loading finishes, so an empty list during
                // loading does not flash it.
                if (filtered.isEmpty() && !model.loading) {
                    item("empty") {
                        Text(
                            "Не найдено",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.onSurfaceVariant,
                        )
                    }
                }
                // Keys must be unique within the LazyColumn, so items may not contain duplicate
                // names.
                items(filtered, key = { "locality:$it" }) { city ->
                    LocalityOption(
                        city = city,
                        selected = city == model.selected,
                        onClick = {
                            model.choose(city)
                            onClose()
                        },
                    )
                }
            }
        }
    }
}

@Composable
internal fun LocalityOption(
    city: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    // The whole-region entry gets a tinted background, an outline border when unselected, a map
    // icon and semibold text.
    val wholeRegion = city == WHOLE_REGION
    Surface(
        color =
            when {
                selected -> colors.primaryContainer
                wholeRegion -> colors.surfaceContainerHigh
                else -> colors.surface
            },
        contentColor =
            when {
                selected -> colors.onPrimaryContainer
                else -> colors.onSurface
            },
        shape = shape,
        border =
            if (wholeRegion && !selected) {
                BorderStroke(1.dp, colors.outlineVariant)
            } else {
                null
            },
    ) {
        // Clipping before selectable keeps the ripple inside the rounded shape. The RadioButton
        // role and selected state let accessibility services announce it as one option of a group.
        // The 48 dp minimum height keeps a full-size touch target.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .heightIn(min = 48.dp)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (wholeRegion) {
                Icon(
                    painterResource(R.drawable.ic_catalog_map),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
            Text(
                city,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight =
                    if (selected || wholeRegion) {
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Normal
                    },
            )
            SelectionCheck(selected)
        }
    }
}
