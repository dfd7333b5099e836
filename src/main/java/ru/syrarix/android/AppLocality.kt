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
