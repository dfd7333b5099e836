/*
 * Loads the data for one destination and installs it into the model. reload wraps
 * reloadNativeModel, which starts side requests in parallel (home categories, listing social data,
 * VIN overview), builds request parameters per route, calls the API and merges the response into
 * content and form. A revision number guards the writes: once model.sequence has moved on, results
 * and error handling are dropped so the newer load wins. Failures can clear cached state and set
 * the error text or the expired-session flag.
 */
package ru.syrarix.android

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The load runs inside its own coroutineScope, so a failing async side request surfaces here as a
 * single exception.
 */
internal suspend fun NativeModel.reload(
    revision: Int,
    target: Destination,
    background: Boolean,
    pullToRefresh: Boolean,
    recordView: Boolean,
    append: Boolean,
    preserveFormDirty: Boolean,
    previousForm: JSONObject,
    requestedPage: Int,
) {
    try {
        coroutineScope {
            reloadNativeModel(
                this@reload, target, recordView, append, preserveFormDirty, previousForm, revision, requestedPage,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown untouched so it is never reported as a load error.
        throw error
    } catch (error: Exception) {
        if (revision == sequence) {
            // Cached state is wiped on 401 for a non-public target, or on 403, 404 or 410 for a
            // listing, a chat or a background load; for example, a background reload of any route
            // that gets 404 clears it.
            val shouldClearOnFailure = error is NativeFailure && (
                error.status == 401 && !target.public ||
                    error.status in setOf(403, 404, 410) &&
                    (target.route == "listing" || target.isChat || background)
                )
            if (shouldClearOnFailure) {
                catalogCache -= target
                scrollPositions -= target
                content = JSONObject()
                contentReceivedAt = 0L
            }
            // Background refreshes stay silent unless it was pull-to-refresh, state was cleared,
            // or content is still a listing preview.
            if (
                !background || pullToRefresh || shouldClearOnFailure ||
                content.optBoolean("_listing_preview")
            ) {
                this.error = error.message ?: "Не удалось загрузить раздел"
            }
            if (error is NativeFailure && error.status == 401) sessionExpired = true
        }
    } finally {
        // Only the current revision resets the loading flags, so a stale load cannot end a newer
        // load's spinner.
        if (revision == sequence) {
            loading = false
            pullRefreshing = false
        }
    }
}

internal suspend fun CoroutineScope.reloadNativeModel(
    model: NativeModel,
    target: Destination,
    recordListingView: Boolean,
    more: Boolean,
    keepForm: Boolean,
    currentForm: JSONObject,
    revision: Int,
    nextPage: Int
) {
    // The token is read once, so the social request and the main call use the same value.
    val sessionToken = model.token
    val categoriesDeferred = if (target.route == "home") {
        async { model.homeCategories() }
    } else {
        null
    }
    val socialDeferred = if (target.route == "listing") {
        async { model.listingSocial(target, sessionToken) }
    } else {
        null
    }
    if (target.route == "home") {
        model.config = model.api.call("config")
    }
    if (target.route == "workspace") {
        val needsCategories = target.section in setOf("composer", "search")
        if (needsCategories && model.categories.isEmpty()) {
            model.categories = model.api.call("categories").rows()
        }
    }
    val requestParams = JSONObject(target.params)
    // A workspace target whose params already hold page keeps it unless appending; for example,
    // params page=3 with more=false send page 3, not nextPage.
    val hasPriorWorkspaceFilters = target.route == "workspace" && requestParams.has("page")
    if (!hasPriorWorkspaceFilters || more) {
        requestParams.put("page", nextPage)
    }
    if (target.route == "listing" && !recordListingView) {
        requestParams.put("record_view", 0)
    }
    if (target.route == "profile") {
        requestParams.put("profile_summary", 1)
    }
    if (target.route == "vin.library" && !requestParams.has("library_filter")) {
        requestParams.put("library_filter", "saved")
    }
    if (target.route == "home") {
        requestParams.put("home_showcase", 1)
    }
    if (target.usesCatalogLocality && model.catalogLocality != WHOLE_REGION) {
        requestParams.put("locality", model.catalogLocality)
    }
    if (target.route == "own-listings") {
        requestParams.put("owner_details", 1).put("owner_tabs", 1)
            .put("status", OwnerListingTab.fromParams(requestParams).status)
    }
    if (target.route == "favorites") {
        requestParams.put("favorite_filter", FavoriteFilter.from(target).key)
        // The offset equals the rows already shown, and is sent only when the earlier response had
        // favorite_counts.
        if (more && model.content.has("favorite_counts")) {
            requestParams.put("favorite_offset", model.content.rows().size)
        }
    }
    if (target.id > 0) {
        requestParams.put(if (target.route == "chat.messages") "conversation" else "id", target.id)
    }
    if (target.route == "workspace") {
        requestParams.put("section", target.section)
        if (keepForm) {
            // Underscore-prefixed keys are skipped, and photos are sent below as a JSON array of
            // their ids.
            currentForm.keys().forEach { key ->
                if (key != "photos" && !key.startsWith('_')) requestParams.put(key, currentForm.get(key))
            }
        }
        if (keepForm && currentForm.has("photos")) {
            requestParams.put("photos", JSONArray(currentForm.rows("photos").map { it.text("id") }))
        }
        if (keepForm && target.section == "composer" && currentForm.text("_car_prefill").isNotBlank()) {
            requestParams.put("fill_car_specs", currentForm.text("_car_prefill"))
        }
    }
    // For a non-public workspace the parameters go in the third argument of api.call and the
    // second is empty; for every other resource they go in the second.
    val draftWorkspace = target.route == "workspace" && !target.public
    val resource = when {
        target.categoryFeed -> "category.feed"
        target.route == "home" -> "listings"
        target.route == "profile" -> "me"
        target.route == "workspace" -> if (draftWorkspace) "workspace.form" else "native.public"
        else -> target.route
    }
    // The session token is withheld from listing requests while the config is disabled
    val result = model.api.call(
        resource,
        if (draftWorkspace) JSONObject() else requestParams,
        if (draftWorkspace) requestParams else null,
        if (target.route in setOf("home", "listings", "listing") && !model.config.optBoolean("enabled")) null else sessionToken
    )
    // Each check after a suspension point abandons a result that a newer load has superseded.
    if (revision != model.sequence) return
    if (target.isChat) model.chatStorefronts.resolve(target.route, result)
    if (revision != model.sequence) return
    if (target.route == "listing") {
        val cachedListing = model.trail.lastOrNull()?.let { model.catalogCache[it] }
            ?.content?.let { cached ->
                (cached.rows() + cached.rows("vip_items")).find { it.optLong("id") == target.id }
            }
        // A missing can_call is taken from the matching item, searched in items and vip_items, in
        // the cached content of the last trail entry.
        if (!result.has("can_call") && cachedListing?.has("can_call") == true) {
            result.put("can_call", cachedListing.optBoolean("can_call"))
        }
        // Social data is merged here only if it has already finished; otherwise it is awaited
        // after content is set.
        socialDeferred?.takeIf { it.isCompleted }?.await()?.let { social ->
            model.applyListingSocial(result, social)
        }
    }
    val vinOverviewDeferred = if (target.route == "listing" && result.hasCarHistoryCard()) {
        async { model.vinOverview(target) }
    } else null
    // Appending keeps the first row for each id; for example, old ids 1,2 plus new ids 2,3 give
    // 1,2,3.
    if (more) {
        val next = JSONArray()
        val seen = linkedSetOf<String>()
        (model.content.rows() + result.rows()).forEach { item ->
            val identifier = item.text("id")
            if (seen.add(identifier)) next.put(item)
        }
        result.put("items", next)
        // Home vip_items from earlier pages are carried over to the merged content.
        if (target.route == "home" && model.content.has("vip_items")) {
            result.put("vip_items", model.content.getJSONArray("vip_items"))
        }
    }
    model.content = result
    model.page = nextPage
    model.contentReceivedAt = SystemClock.elapsedRealtime()
    if (target.route == "chat.messages") model.syncChatClock(result)
    // Home and listing loads clear loading early, because their side requests may still be
    // pending.
    if (target.route == "home" || socialDeferred != null) model.loading = false
    if (target.route == "profile") model.updateProfileAvatar(result)
    if (target.route == "workspace") {
        // Form values start from the response values, then field values (null becomes empty), then
        // the preserved form, then search params, then catalog defaults; each later step
        // overwrites the earlier ones.
        val values = result.optJSONObject("values")
            ?.copyJson()
            ?: JSONObject()
        result.rows("fields").forEach { values.put(it.getString("key"), it.opt("value") ?: "") }
        result.optString("form").takeIf { it.isNotBlank() }?.let { values.put("_form", it) }
        if (keepForm) {
            result.rows("fields").forEach { field ->
                val key = field.text("key")
                if (key != "photos" && currentForm.has(key)) values.put(key, currentForm.get(key))
            }
        }
        if (target.section == "search" && !keepForm) {
            val requestedValues = JSONObject(target.params)
            result.rows("fields").forEach { field ->
                val key = field.text("key")
                if (requestedValues.has(key)) values.put(key, requestedValues.get(key))
            }
        }
        // Catalog defaults apply only when a kept composer form has a car prefill, and applying
        // any of them queues a draft save.
        val prefilledFields = if (keepForm && target.section == "composer" && currentForm.text("_car_prefill").isNotBlank()) {
            result.rows("fields").filter { field -> field.has("catalog_default") }
        } else {
            emptyList()
        }
        prefilledFields.forEach { field ->
            values.put(field.text("key"), field.getString("catalog_default"))
        }
        model.form = values
        if (prefilledFields.isNotEmpty()) model.queueDraftSave()
    }
    categoriesDeferred?.await()?.let { categories ->
        if (revision == model.sequence) model.categories = categories
    }
    // Late social data is applied to a copy, and content is then replaced with that copy.
    if (!result.has("social")) {
        socialDeferred?.await()?.let { social ->
            if (revision == model.sequence) {
                model.content = model.content.copyJson().also { regroupedResponse ->
                    model.applyListingSocial(regroupedResponse, social)
                }
            }
        }
    }
    vinOverviewDeferred?.await()?.let { overview ->
        if (revision == model.sequence) {
            model.content = model.content.copyJson().put("vin_overview", overview)
        }
    }
}
