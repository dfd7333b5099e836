/*
 * Holds the Compose-observable state for a marketplace screen: release and update status, paged
 * catalog listings with filters, the open listing's detail, categories, and favorites saved in
 * shared preferences. Construction runs checkVersion, whose finally block marks the catalog ready
 * and decides whether to reload listings and categories from the release's catalogEnabled flag.
 * Catalog and detail loads each keep one Job, so a new request cancels the one still running.
 * Listings and categories are fetched only when the release enables the catalog and is not
 * required; otherwise they are replaced by empty results.
 */
package ru.syrarix.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MarketplaceViewModel(app: Application) : AndroidViewModel(app) {
    private val api = SyrarixApi()
    private val preferences = app.getSharedPreferences("catalog", Context.MODE_PRIVATE)
    private var catalogJob: Job? = null
    private var detailJob: Job? = null
    var release by mutableStateOf<Release?>(null)
        private set
    var catalogReady by mutableStateOf(false)
        private set
    var checking by mutableStateOf(false)
        private set
    var updateResult by mutableStateOf("")
        private set
    var updateDownload by mutableStateOf<UpdateDownload?>(null)
        private set
    var categories by mutableStateOf(emptyList<Category>())
        private set

    fun startUpdateDownload(release: Release) {
        // Ignores the call while a download is in progress, so two downloads never run at once.
        if (updateDownload?.downloading == true) return
        if (!release.available || release.directApkUrl() == null) return

        // Clears any earlier progress, file or error before the new download begins.
        updateDownload = UpdateDownload(release.latest)
        viewModelScope.launch {
            try {
                // Each progress value is written to state on the main dispatcher; the finished apk
                // replaces the progress state.
                val apk = downloadUpdate(getApplication(), release) { progress ->
                    withContext(Dispatchers.Main) {
                        updateDownload = UpdateDownload(release.latest, progress)
                    }
                }
                updateDownload = UpdateDownload(release.latest, apk = apk)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                updateDownload = UpdateDownload(
                    release.latest,
                    error = if (error is InvalidUpdateException) {
                        "Не удалось подтвердить версию или подпись файла."
                    } else {
                        "Не удалось скачать обновление. Проверьте подключение и повторите попытку."
                    }
                )
            }
        }
    }
    /**
     * Reset to page 0 by checkVersion whenever catalogEnabled changes.
     */
    var filters by mutableStateOf(Filters())
        private set
    var page by mutableStateOf(Page(emptyList(), 1, 1))
        private set
    var loading by mutableStateOf(false)
        private set
    var catalogError by mutableStateOf<String?>(null)
        private set
    var detail by mutableStateOf<Listing?>(null)
        private set
    var detailLoading by mutableStateOf(false)
        private set
    var detailError by mutableStateOf<String?>(null)
        private set
    /**
     * Loaded once from preferences when the view model is created.
     */
    var favorites by mutableStateOf(readFavorites())
        private set

    init {
        checkVersion(refreshCatalog = true)
    }

    fun checkVersion(refreshCatalog: Boolean = false) {
        // Stops overlapping checks; the flag is cleared in finally.
        if (checking) return
        checking = true
        updateResult = ""
        viewModelScope.launch {
            // Kept to detect a change in catalogEnabled. On the first run it is null, so a release
            // with catalogEnabled false still counts as a change (null != false).
            val previous = release
            try {
                release = api.release()
                updateResult = if (release?.available == true) "Доступна новая версия" else "У вас актуальная версия"
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                updateResult = "Не удалось проверить обновления"
            } finally {
                // Catalog and categories are refreshed even when the version check fails or is cancelled
                checking = false
                catalogReady = true
                if (previous?.catalogEnabled != release?.catalogEnabled) {
                    filters = filters.copy(page = 0)
                }
                if (refreshCatalog || previous?.catalogEnabled != release?.catalogEnabled || page.listings.isEmpty()) {
                    loadCatalog()
                }
                if (refreshCatalog || previous?.catalogEnabled != release?.catalogEnabled || categories.isEmpty()) {
                    // A failed category request keeps the current list rather than clearing it.
                    categories = if (release?.catalogEnabled == true && release?.required != true) {
                        try {
                            api.categories()
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (_: Exception) {
                            categories
                        }
                    } else {
                        emptyList()
                    }
                }
            }
        }
    }

    /**
     * With more = true, the next page is appended to the current one; otherwise page 1 replaces
     * it.
     */
    fun loadCatalog(next: Filters = filters, more: Boolean = false) {
        // Paging stops at the last page. When number is 3 and last is 3, nothing loads.
        if (more && (loading || page.number >= page.last)) return
        // Only the newest catalog request may write page, so the previous one is cancelled first.
        catalogJob?.cancel()
        val pageNumber = if (more) page.number + 1 else 1
        filters = next
        loading = true
        catalogError = null
        catalogJob = viewModelScope.launch {
            try {
                val response = if (release?.catalogEnabled == true && release?.required != true) {
                    api.listings(next, pageNumber)
                } else {
                    Page(emptyList(), 1, 1)
                }
                page = if (more) {
                    val seen = mutableSetOf<Long>()
                    // Drops repeated ids and keeps the first copy. Current ids [1,2] plus response
                    // ids [2,3] give [1,2,3]. Number and last come from the response.
                    val merged = (page.listings + response.listings).filter { seen.add(it.id) }
                    response.copy(listings = merged)
                } else response
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                catalogError = "Не удалось загрузить каталог"
                // A failed append keeps the pages already shown; a failed fresh load clears them.
                if (!more) page = Page(emptyList(), 1, 1)
            } finally {
                // A cancelled job leaves loading alone, because the request that replaced it has
                // already set it to true.
                if (isActive) loading = false
            }
        }
    }

    fun open(listing: Listing) {
        detailJob?.cancel()
        // Shows the list item at once, then replaces it with the full listing when the fetch
        // succeeds.
        detail = listing
        detailError = null
        detailLoading = true
        detailJob = viewModelScope.launch {
            try {
                detail = api.listing(listing.id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                detailError = "Не удалось открыть описание объявления"
            } finally {
                if (isActive) detailLoading = false
            }
        }
    }
    fun close() {
        // Cancelling stops a late response from reopening the detail after it is cleared.
        detailJob?.cancel()
        detail = null
    }
    fun toggle(listing: Listing) {
        // Removes the listing if its id is already saved, otherwise puts it at the front.
        favorites = if (favorites.any { it.id == listing.id }) favorites.filterNot { it.id == listing.id } else listOf(listing) + favorites
        // Only id, title, price, location and photo are stored. A missing price or photo is
        // written as JSON null.
        val saved = JSONArray()
        favorites.forEach { item ->
            saved.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("price", item.price?.toPlainString() ?: JSONObject.NULL)
                    .put("location", item.location)
                    .put("photo", item.photo ?: JSONObject.NULL)
            )
        }
        preferences.edit().putString("favorites", saved.toString()).apply()
    }

    /**
     * Any parse failure gives an empty list. Entries without a positive id are skipped, since
     * optLong returns 0 when the id is missing.
     */
    private fun readFavorites() = runCatching {
        val array = JSONArray(preferences.getString("favorites", "[]"))
        (0 until array.length()).map { array.getJSONObject(it) }.filter { it.optLong("id") > 0 }.map { it.toListing() }
    }.getOrDefault(emptyList())
}
