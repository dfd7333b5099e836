/*
 * Builds the profile location settings: a settings group that opens either an address editor sheet
 * or a locality picker sheet, then writes the chosen values back to the model. The address editor
 * keeps a draft seeded from model.form and runs at most one lookup at a time. A lookup either
 * geocodes the typed text or reverse-geocodes a GPS fix, and saving hands the address, coordinates
 * and visibility mode to ProfileLocationSettings. The locality picker filters option rows by label
 * and saves an id, or an empty string to clear it. geocode wraps the platform Geocoder with a
 * timeout and keeps only results that have a usable address line and in-range coordinates.
 */
package ru.syrarix.android

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.resume

@Composable
fun ProfileLocationSettings(
    model: NativeModel,
    savedAddress: String,
    addressJson: JSONObject?,
    localityJson: JSONObject?,
    actionJson: JSONObject?,
) {
    // Empty when localityJson is null, so the picker then treats nothing as selected.
    val savedLocality = localityJson?.let { text(it, "value") }.orEmpty()
    // The MutableState objects themselves go to ProfileLocationSettingsContent so it can open the
    // sheets, while the delegated vars let this function close them; rememberSaveable keeps an
    // open sheet open across configuration changes.
    val editAddress = rememberSaveable { mutableStateOf(false) }
    var editingAddress by editAddress
    val chooseLocality = rememberSaveable { mutableStateOf(false) }
    var choosingLocality by chooseLocality
    SettingsGroup("Местоположение") {
        // The content function returns a block that is invoked here with the group's receiver; the
        // locality choice is only offered when both localityJson and actionJson exist.
        ProfileLocationSettingsContent(
            canChooseLocality = localityJson != null && actionJson != null,
            locality = savedLocality,
            enabled = !model.loading && !model.working,
            chooseLocality = chooseLocality,
            addressAction = addressJson,
            savedAddress = savedAddress,
            editAddress = editAddress,
        )(this)
    }
    // If addressJson becomes null while the flag is set, the sheet disappears but the flag stays
    // true and reopens the sheet once an address action returns.
    if (editingAddress && addressJson != null) {
        // The address, coordinates and precision are written to the model before addressJson is
        // passed to model.action, and the sheet closes only after that call.
        ProfileAddressEditor(model, { editingAddress = false }) { address, latitude, longitude, precision ->
            model.setProfileAddress(address, latitude, longitude)
            model.edit("precision_mode", precision)
            model.action(addressJson)
            editingAddress = false
        }
    }
    if (choosingLocality && localityJson != null && actionJson != null) {
        // Saving writes the chosen id, or an empty string to clear it, into profile_locality, then
        // runs actionJson and closes the picker.
        ProfileLocalityPicker(rows(localityJson, "options"), savedLocality, { choosingLocality = false }) { locality ->
            model.edit("profile_locality", locality)
            model.action(actionJson)
            choosingLocality = false
        }
    }
}

@Composable
private fun ProfileLocalityPicker(options: List<JSONObject>, selected: String, onClose: () -> Unit, onSave: (String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    AppBottomSheet(onClose) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Населённый пункт для новых объявлений", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            ProfileCaption("Подставляется при подаче. В каждом объявлении его можно изменить.")
            CompactSearchField(query, { query = it.take(150) }, "Поиск населённого пункта")
            // The match is case-insensitive on the trimmed query, and a blank query matches every
            // label because contains("") is true; e.g. " мос " matches "Москва".
            val filtered = options.filter { text(it, "label").contains(query.trim(), ignoreCase = true) }
            if (filtered.isEmpty()) ProfileCaption("Ничего не найдено")
            LazyColumn(Modifier.heightIn(max = 350.dp)) {
                // Clearing the current choice is offered as an extra first row only when no
                // search is typed.
                if (query.isBlank() && selected.isNotBlank()) item { ProfileLocalitySelectedItem(onSave) }
                // Ids are the LazyColumn keys, so they must be unique within options.
                items(filtered, key = { text(it, "id") }) { ProfileLocalityItem(it, selected, onSave) }
            }
            TextButton(onClose, Modifier.fillMaxWidth()) { Text("Закрыть") }
        }
    }
}

@Composable
private fun ProfileAddressEditor(
    model: NativeModel,
    onClose: () -> Unit,
    onSave: (String, Double?, Double?, String) -> Unit,
) {
    val context = LocalContext.current
    // The draft is read from model.form only on first composition; later changes to the form do
    // not overwrite what the user is editing.
    var address by rememberSaveable { mutableStateOf(text(model.form, "address")) }
    // Blank or non-numeric stored coordinates become null, which hasPoint treats as no point.
    var latitude by rememberSaveable { mutableStateOf(text(model.form, "latitude").toDoubleOrNull()) }
    var longitude by rememberSaveable { mutableStateOf(text(model.form, "longitude").toDoubleOrNull()) }
    // A blank stored mode falls back to approximate, so one of the three chips is always selected.
    var precision by rememberSaveable { mutableStateOf(text(model.form, "precision_mode").ifBlank { "approximate" }) }
    // True when GPS found a point but reverse geocoding returned no address; typing then keeps the
    // coordinates, and Save requires a non-blank address.
    var enteredManually by rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable: the running lookup, notice and suggestions are lost on a
    // configuration change while the draft fields survive.
    var lookup by remember { mutableStateOf<AddressLookup?>(null) }
    var notice by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<AddressPoint>>(emptyList()) }
    AppBottomSheet(onClose) {
        val focusManager = LocalFocusManager.current
        val scope = rememberCoroutineScope()
        // Every input and Save is disabled while a lookup runs or the model is loading or working.
        val interactive = lookup == null && !model.working && !model.loading
        val hasPoint = latitude != null && longitude != null
        // The guard allows only one lookup at a time; clearing focus hides the keyboard before the
        // result changes the field.
        fun lookupAddress(method: AddressLookup) {
            if (lookup != null || model.working || model.loading) return
            focusManager.clearFocus()
            lookup = method
            notice = ""
            suggestions = emptyList()
            scope.launch {
                try {
                    if (method == AddressLookup.Search) {
                        val points = geocode(context, address)
                        suggestions = points
                        if (points.isEmpty()) notice = "Адрес не найден. Уточните его или сохраните введённый адрес."
                    } else {
                        // A null location ends the lookup with a notice and leaves the draft
                        // untouched.
                        val location = findGpsLocation(context, true, 60f) { it }
                        if (location == null) {
                            notice = "Не удалось определить местоположение. Введите адрес вручную."
                        } else {
                            // Only one reverse result is requested. When none comes back, the
                            // address is cleared to empty but the GPS coordinates are kept and the
                            // draft is marked as manual entry.
                            val addresses = geocode(context, latitude = location.latitude, longitude = location.longitude)
                            val point = addresses.firstOrNull()
                            address = point?.label.orEmpty()
                            latitude = location.latitude
                            longitude = location.longitude
                            enteredManually = point == null
                            if (point == null) notice = "Местоположение найдено. Введите адрес вручную."
                        }
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (_: Exception) {
                    notice = "Не удалось получить адрес. Его можно ввести вручную."
                } finally {
                    // Runs on success, failure and cancellation alike, so the inputs are
                    // re-enabled.
                    lookup = null
                }
            }
        }
        val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The permission check is repeated instead of reading the result map, so either
            // granted state accepted by hasCityPermission starts the lookup.
            if (hasCityPermission(context)) lookupAddress(AddressLookup.Location)
            else notice = "Введите адрес вручную или разрешите точную геолокацию в настройках Android."
        }
        // Search needs at least three meaningful characters
        val canSearch = interactive && address.trim().length >= 3
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Адрес в профиле", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            ProfileCaption("Этот адрес можно использовать в объявлениях.")
            OutlinedTextField(
                address,
                {
                    // Input is capped at 255 characters. Unless the draft is manual, editing drops
                    // the coordinates, because they no longer match the text, along with stale
                    // suggestions and notice.
                    address = it.take(255)
                    if (!enteredManually) {
                        latitude = null
                        longitude = null
                    }
                    suggestions = emptyList()
                    notice = ""
                },
                Modifier.fillMaxWidth(),
                enabled = interactive,
                label = { Text("Адрес") },
                trailingIcon = {
                    IconButton({ lookupAddress(AddressLookup.Search) }, enabled = canSearch) {
                        Icon(Icons.Default.Search, contentDescription = "Найти адрес")
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    if (canSearch) lookupAddress(AddressLookup.Search)
                }),
                maxLines = 2,
                shape = RoundedCornerShape(16.dp),
            )
            if (suggestions.isNotEmpty()) {
                SettingsGroup("Найденные адреса") {
                    suggestions.forEach { point ->
                        TextButton({
                            // Choosing a suggestion takes its label and coordinates together and
                            // clears the manual flag.
                            address = point.label
                            latitude = point.latitude
                            longitude = point.longitude
                            enteredManually = false
                            suggestions = emptyList()
                        }) { Text(point.label) }
                    }
                }
            }
            TextButton(
                {
                    // Fine and coarse permissions are requested together; the callback above
                    // decides whether to continue.
                    if (hasCityPermission(context)) lookupAddress(AddressLookup.Location)
                    else permissions.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    )
                },
                enabled = interactive,
            ) { Text("Обновить геолокацию") }
            lookup?.let { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // While a lookup runs, its progress text wins; otherwise a notice comes first, then
            // "point found" only when both coordinates are set.
            val status = when (lookup) {
                AddressLookup.Search -> "Ищем адрес…"
                AddressLookup.Location -> "Определяем местоположение…"
                null -> notice.ifBlank { if (hasPoint) "Точка для адреса найдена" else "" }
            }
            // The polite live region lets screen readers announce status changes without
            // interrupting.
            if (status.isNotBlank()) Text(status,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            HorizontalDivider()
            Text("Видимость адреса", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first value of each pair is what is stored as precision_mode.
                listOf("exact" to "Точный адрес", "approximate" to "Ближайший район", "city_only" to "Только город").forEach { (value, label) ->
                    FilterChip(precision == value, { precision = value }, label = { Text(label) }, enabled = interactive)
                }
            }
            ProfileCaption("Показ адреса другим пользователям также зависит от настроек приватности.")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClose) { Text("Отмена") }
                // The address is trimmed and the coordinates may be null; when the draft is
                // manual, a blank address keeps Save disabled.
                Button(
                    { onSave(address.trim(), latitude, longitude, precision) },
                    enabled = interactive && (!enteredManually || address.isNotBlank()),
                ) { Text("Сохранить") }
            }
        }
    }
}

/**
 * With query null it reverse-geocodes latitude and longitude for one result; otherwise it
 * forward-geocodes the query for up to four. It returns an empty list when no Geocoder is present,
 * on timeout or on any non-cancellation exception.
 */
suspend fun geocode(
    context: Context,
    query: String? = null,
    latitude: Double = 0.0,
    longitude: Double = 0.0,
): List<AddressPoint> {
    if (!Geocoder.isPresent()) return emptyList()
    // Results are requested in the Russian locale, so address lines match the UI language.
    val geocoder = Geocoder(context.applicationContext, Locale.forLanguageTag("ru-RU"))
    val results = try {
        // A lookup taking over 10 000 ms yields null, which becomes an empty list.
        withTimeoutOrNull(10_000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the continuation is handed to AddressGeocodeListener, which
                // completes this suspended call.
                suspendCancellableCoroutine<List<Address>> { continuation ->
                    val listener = AddressGeocodeListener(continuation)
                    if (query == null) geocoder.getFromLocation(latitude, longitude, 1, listener)
                    else geocoder.getFromLocationName(query.trim(), 4, listener)
                }
            } else {
                @Suppress("DEPRECATION")
                withContext(Dispatchers.IO) {
                    if (query == null) geocoder.getFromLocation(latitude, longitude, 1)
                    else geocoder.getFromLocationName(query.trim(), 4)
                }
            }
        } ?: emptyList<Address>()
    } catch (throwable: CancellationException) {
        // Rethrown so callers and withTimeoutOrNull see cancellation instead of an empty result.
        throw throwable
    } catch (_: Exception) {
        emptyList<Address>()
    }
    // A result is kept only if its first address line, trimmed and cut to 255 characters, is
    // non-blank, it has both coordinates, latitude is within ±85 and longitude within ±180.
    // Duplicate labels keep the first point; two results labelled "ул. Ленина, 1" give one entry.
    return results.mapNotNull { result ->
        result.getAddressLine(0)?.trim()?.take(255)?.takeIf { it.isNotBlank() && result.hasLatitude() && result.hasLongitude() &&
            result.latitude in -85.0..85.0 &&
            result.longitude in -180.0..180.0 }?.let {
            AddressPoint(it, result.latitude, result.longitude)
        }
    }.distinctBy { it.label }
}

@Composable
private fun LazyItemScope.ProfileLocalitySelectedItem(onSave: (String) -> Unit) {
    // Saving an empty string clears the locality.
    TextButton({ onSave("") }, Modifier.fillMaxWidth()) { Text("Не указывать населённый пункт", Modifier.weight(1f)) }
}

@Composable
private fun LazyItemScope.ProfileLocalityItem(option: JSONObject, selected: String, onSave: (String) -> Unit) {
    // The row acts as a radio button: it is selected when its id equals the saved value, the whole
    // row is the tap target, and its height is at least 48 dp.
    val id = text(option, "id")
    Row(
        Modifier.fillMaxWidth().selectable(id == selected, role = Role.RadioButton) { onSave(id) }.heightIn(min = 48.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text(option, "label"), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        SelectionCheck(id == selected)
    }
}
