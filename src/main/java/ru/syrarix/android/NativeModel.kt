package ru.syrarix.android

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's screen model: the current destination and its history, the loaded content and form of
 * that destination, and the actions the screens run against the server.
 *
 * The session comes from [AccountModel]: call [bindSession] whenever `account.credential()` or
 * [sessionExpired] changes (e.g. `LaunchedEffect(account.credential(), model.sessionExpired) {
 * model.bindSession(account) }`). A 401 sets [sessionExpired], and [bindSession] hands it to
 * `account.expireSession()`.
 */
class NativeModel(app: Application) : AndroidViewModel(app) {
    @get:JvmName("application") val application: Application get() = getApplication()
    val api = NativeApi()
    internal val chatStorefronts = ChatStorefronts(api)

    // Session.
    var token by mutableStateOf<String?>(null); private set
    var sessionExpired by mutableStateOf(false)
    var signedInAccountId by mutableLongStateOf(0L); private set

    // Navigation.
    var destination by mutableStateOf(Destination("home"))
    var trail by mutableStateOf(emptyList<Destination>()); private set
    private val forward = ArrayList<Destination>()
    val hasBack: Boolean get() = trail.isNotEmpty()
    /** Bumped each time home is opened as the root, so the home screen starts from its top. */
    var homePresentation by mutableIntStateOf(0); private set

    // Loaded content.
    var content by mutableStateOf(JSONObject())
    var form by mutableStateOf(JSONObject())
    var config by mutableStateOf(JSONObject())
    var categories by mutableStateOf(emptyList<JSONObject>())
    /** The locality of the catalog; a change drops the catalog snapshots and reloads a catalog on screen. */
    var catalogLocality = WHOLE_REGION
        set(value) {
            if (field == value) return
            field = value
            catalogCache.keys.removeAll { it.usesCatalogLocality }
            if (destination.usesCatalogLocality) startReload()
        }
    internal val catalogCache = LinkedHashMap<Destination, ScreenSnapshot>()
    /** First visible item and its offset per destination, for lists that come back to a place. */
    val scrollPositions = HashMap<Destination, Pair<Int, Int>>()
    /** Revision of the latest reload; a result of an older one is dropped. */
    internal var sequence = 0
    var page by mutableIntStateOf(1)
    internal var contentReceivedAt = 0L
    var loading by mutableStateOf(false)
    var working by mutableStateOf(false)
    var pullRefreshing by mutableStateOf(false)
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    /** The status line of the current page: the error, else the notice. */
    val status: String get() = error.ifBlank { notice }
    var uploadProgress by mutableStateOf("")
    private var reloadJob: Job? = null

    // Idempotency keys by the request they belong to (as it was before its key was added).
    internal val requestKeys = HashMap<String, String>()

    // Counters.
    var chatUnread by mutableIntStateOf(0); private set
    var notificationsUnread by mutableIntStateOf(0); private set
    var countersAttempted by mutableStateOf(false); private set
    var countersCurrent by mutableStateOf(false); private set
    var profileAvatar by mutableStateOf<String?>(null); private set

    // Chat.
    var sendingMessage by mutableStateOf(false)
    var sentCounter by mutableIntStateOf(0)
    var historyLoading by mutableStateOf(false); private set
    var chatChoicesLoading by mutableStateOf(false); private set
    var chatListingChoices by mutableStateOf(emptyList<JSONObject>()); private set
    private val chatListingPreviews = HashMap<Long, JSONObject>()
    private var chatServerMillis = 0L
    private var chatClockAt = 0L
    private var lastReadMessage = 0L
    var stickerCatalog by mutableStateOf<StickerShopCatalog?>(null); private set

    // Workspace, rewards, searches.
    var draftSaveStatus by mutableStateOf(DraftSaveStatus.Ready); private set
    private var draftJob: Job? = null
    var listingVinLoading by mutableStateOf(false); private set
    private var listingVin by mutableStateOf<ListingVinLookup?>(null)
    /** The VIN lookup answer for the form on screen, or null. */
    val listingVinResult: JSONObject? get() = listingVin?.takeIf { it.origin == destination }?.answer
    var fortuneResult by mutableStateOf<JSONObject?>(null); private set
    var savedSearches by mutableStateOf(SavedSearchStore(app).read()); private set
    private var vinCheckoutReturn: VinCheckoutReturn? = null

    init {
        show(destination, force = false)
    }

    // ---- Session ----

    fun bindSession(account: AccountModel) {
        if (sessionExpired) {
            sessionExpired = false
            if (token != null) account.expireSession()
        }
        val credential = account.credential()
        if (credential == token) return
        token = credential
        catalogCache.clear(); scrollPositions.clear(); requestKeys.clear(); chatStorefronts.clear()
        chatListingPreviews.clear(); chatListingChoices = emptyList(); stickerCatalog = null; fortuneResult = null
        profileAvatar = null; signedInAccountId = 0L; chatUnread = 0; notificationsUnread = 0
        countersAttempted = false; countersCurrent = false; lastReadMessage = 0L; listingVin = null
        savedSearches = SavedSearchStore(application).read()
        working = false; error = ""; contentReceivedAt = 0L
        startReload(destination)
    }

    /** True when signed in; otherwise opens the profile, where the sign-in is shown. */
    fun requireLogin(): Boolean {
        if (token != null) return true
        navigate(Destination("profile"))
        return false
    }

    // ---- Navigation ----

    fun navigate(
        target: Destination,
        root: Boolean = false,
        replace: Boolean = false,
        clearForward: Boolean = false,
        back: Boolean = false,
        real: Boolean = false,
    ) {
        val current = destination
        when {
            root -> { trail = emptyList(); forward.clear() }
            back -> { trail.lastIndexOf(target).takeIf { it >= 0 }?.let { trail = trail.take(it) }; forward += current }
            replace || target == current -> Unit
            else -> { trail = trail + current; forward.remove(target) }
        }
        if (clearForward) forward.clear()
        if (root && target.route == "home") homePresentation += 1
        show(target, force = real || target == current)
    }

    fun back() {
        val previous = trail.lastOrNull() ?: return
        trail = trail.dropLast(1)
        forward += destination
        show(previous, force = false)
    }

    fun openHome() = navigate(Destination("home"), root = true)

    /** Screens named as in the store pages: "Home", "BusinessScreen" (store id), "ItemScreen" (listing id). */
    fun open(screen: String, id: Int = 0) = navigate(
        when (screen) {
            "BusinessScreen" -> Destination("workspace", "business-public", id.toLong())
            "ItemScreen" -> Destination("listing", id = id.toLong())
            else -> Destination("home")
        }
    )

    /** Changes the params of the current destination in place, e.g. the page to load next. */
    fun setState(block: JSONObject.() -> Unit) {
        destination = destination.copy(params = JSONObject(destination.params).apply(block).toString())
    }

    /** Loads the current destination; a page in its params past the loaded one is appended. */
    fun load() = startReload(append = JSONObject(destination.params).optInt("page") > page)

    /** Appends the next page of the current destination's rows. */
    fun loadMore() = startReload(append = true)

    private fun show(target: Destination, force: Boolean) {
        val current = destination
        if (current != target && current.route in backgroundReloadRoutes && contentReceivedAt > 0L) {
            catalogCache[current] = ScreenSnapshot(content, page, contentReceivedAt)
        }
        // Snapshots are kept for the main screens and the pages that history can still reach.
        catalogCache.keys.retainAll { it.route in mainCachedRoutes || it in trail || it in forward || it == target }
        destination = target
        error = ""
        if (current != target) { listingVin = null; lastReadMessage = 0L }
        val snapshot = if (current != target) catalogCache[target] else null
        if (snapshot == null) {
            if (current != target) { content = JSONObject(); form = JSONObject(); page = 1; contentReceivedAt = 0L }
            startReload(target, recordView = current != target)
            return
        }
        content = snapshot.content; page = snapshot.page; contentReceivedAt = snapshot.receivedAt
        val ttl = if (target.route == "listing" || target.route == "seller.profile") DETAIL_SNAPSHOT_TTL else SCREEN_SNAPSHOT_TTL
        if (!force && snapshot.receivedAt > 0L && SystemClock.elapsedRealtime() - snapshot.receivedAt < ttl) {
            // A load still running for the page left behind must not land on this one.
            sequence += 1; reloadJob?.cancel(); loading = false; pullRefreshing = false
            return
        }
        startReload(target, background = !force && target.route in backgroundReloadRoutes)
    }

    // ---- Loading ----

    /**
     * Reloads the current destination. force shows failures and drops its snapshot; keepOffline
     * keeps the content on screen (and silent) if the load fails. With [pullRefreshing] set the
     * content stays while loading and a failure is shown.
     */
    fun reload(force: Boolean = false, keepOffline: Boolean = false) {
        if (force) catalogCache -= destination
        startReload(destination, background = keepOffline || pullRefreshing)
    }

    private fun startReload(
        target: Destination = destination,
        background: Boolean = false,
        recordView: Boolean = false,
        append: Boolean = false,
        keepForm: Boolean = false,
    ) {
        val revision = ++sequence
        reloadJob?.cancel()
        // Pages behind the sign-in are not asked for without a session.
        if (token == null && !target.public) {
            loading = false; pullRefreshing = false
            return
        }
        if (!background) { loading = true; error = "" }
        val previousForm = form
        val requestedPage = if (append) page + 1 else 1
        reloadJob = viewModelScope.launch {
            reload(revision, target, background, pullRefreshing, recordView, append, keepForm, previousForm, requestedPage)
        }
        if (token != null) refreshCounters()
    }

    private fun refreshCounters() {
        val credential = token ?: return
        viewModelScope.launch {
            try {
                val counters = api.call("counters", token = credential)
                if (token != credential) return@launch
                chatUnread = counters.optInt("chats")
                notificationsUnread = counters.optInt("notifications")
                countersCurrent = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                countersCurrent = false
            } finally {
                if (token == credential) countersAttempted = true
            }
        }
    }

    internal suspend fun loadHomeCategories(): List<JSONObject> = api.call("categories").rows()

    internal suspend fun loadListingSocial(id: Long, token: String?): JSONObject =
        api.call("listing.social", JSONObject().put("id", id), token = token)

    internal suspend fun loadVinOverview(id: Long): JSONObject =
        api.call("vin.checkout", JSONObject().put("id", id), token = token)

    internal fun applyListingSocial(target: JSONObject, social: JSONObject) {
        target.put("social", social)
        if (social.has("following")) target.optJSONObject("seller")?.put("following", social.optBoolean("following"))
    }

    internal fun updateProfileAvatar(result: JSONObject) {
        val user = result.optJSONObject("user") ?: return
        profileAvatar = user.text("avatar").ifBlank { null }
        user.optLong("id").takeIf { it > 0 }?.let { signedInAccountId = it }
    }

    @JvmName("changeProfileAvatar") fun setProfileAvatar(avatar: String?) {
        profileAvatar = avatar
    }

    /** Keeps the chat clock on the server's time (action_server_time, in seconds). */
    internal fun syncChatClock(result: JSONObject) {
        val server = result.optLong("action_server_time")
        if (server > 0) { chatServerMillis = server * 1000L; chatClockAt = SystemClock.elapsedRealtime() }
        result.optLong("account_id").takeIf { it > 0 }?.let { signedInAccountId = it }
    }

    fun chatTimeMillis(): Long =
        if (chatClockAt > 0L) chatServerMillis + SystemClock.elapsedRealtime() - chatClockAt else System.currentTimeMillis()

    // ---- Notices and keys ----

    @JvmName("showNotice") fun setNotice(message: String) {
        notice = message
    }

    fun dismissNotice() {
        notice = ""
    }

    fun clearNotice() = dismissNotice()

    /** The request key of [request], the same for a retry of the same request until it succeeds. */
    internal fun keyFor(request: JSONObject): String = requestKeys.getOrPut(request.toString()) { requestKey() }

    fun errorMessage(e: Throwable, fallback: String): String {
        if (e is NativeFailure && e.status == 401) sessionExpired = true
        return (e as? NativeFailure)?.message?.ifBlank { null } ?: fallback
    }

    // ---- Actions ----

    /** Runs [block] in the model's scope as the current session's work, with errors shown by perform. */
    fun launchWork(block: suspend NativeModel.() -> Unit) {
        val credential = token
        if (credential == null) { requireLogin(); return }
        working = true
        error = ""
        viewModelScope.launch { perform(credential) { block() } }
    }

    /** Sets a form value; reload sends the form again so the server can redo the dependent fields. */
    fun edit(key: String, value: Any?, reload: Boolean = false) {
        form = form.copyJson().put(key, value)
        if (reload) startReload(keepForm = true)
        else if (destination.route == "workspace" && destination.section == "composer") queueDraftSave()
    }

    fun setProfileAddress(address: String, latitude: Double?, longitude: Double?) {
        form = form.copyJson().put("address", address)
            .put("latitude", latitude ?: JSONObject.NULL).put("longitude", longitude ?: JSONObject.NULL)
    }

    /**
     * Runs a server-described action ({action, label, data}). "open" goes to the page in data (from
     * the search page with its filled-in fields as params), "favorites" to the favourites of its
     * filter, "reload" loads the page again with the form kept, any other is sent as
     * workspace.action with the form; confirm is the answer to the action's confirmation (true, or
     * the chosen value).
     */
    fun action(action: JSONObject, confirm: Any? = null) {
        val data = action.optJSONObject("data") ?: JSONObject()
        when (action.text("action")) {
            "open" -> navigate(destinationOf(data).let { target ->
                if (destination.section != "search") target
                else target.copy(params = JSONObject(target.params).also { params ->
                    form.keys().forEach { key -> if (!key.startsWith('_') && !workspaceBlank(form.opt(key))) params.put(key, form.get(key)) }
                }.toString())
            })
            "favorites" -> navigate((FavoriteFilter.entries.firstOrNull { it.key == action.text("filter") } ?: FavoriteFilter.All).destination(), replace = true)
            "reload" -> startReload(keepForm = true)
            else -> launchWork { runAction(action, confirm) }
        }
    }

    fun perform(action: JSONObject) = action(action)

    private fun destinationOf(data: JSONObject) = Destination(
        data.text("route", "workspace"), data.text("section"), data.optLong("id"),
        data.optJSONObject("params")?.toString() ?: "{}",
    )

    private suspend fun runAction(action: JSONObject, confirm: Any?, extra: JSONObject? = null) {
        val target = destination
        val values = form.copyJson()
        extra?.keys()?.forEach { values.put(it, extra.get(it)) }
        val request = JSONObject().put("section", target.section).put("id", target.id)
            .put("action", action.text("action")).put("data", action.optJSONObject("data") ?: JSONObject())
            .put("form", values)
        if (confirm != null) request.put("confirm", confirm)
        val key = request.toString()
        request.put("request_key", keyFor(request))
        val response = api.call("workspace.action", payload = request, token = requireNotNull(token))
        requestKeys.remove(key)
        catalogCache.clear()
        contentReceivedAt = 0L
        response.optJSONObject("result")?.let { fortuneResult = it }
        notice = response.text("message")
        working = false
        val next = response.optJSONObject("open")
        if (next != null) navigate(destinationOf(next), replace = true)
        else if (destination == target) startReload(target, keepForm = true)
    }

    fun submitAppeal(action: JSONObject, photo: Uri?) = launchWork {
        val extra = JSONObject()
        if (photo != null) {
            val meta = JSONObject().put("kind", "appeal").put("category_id", 0)
            extra.put("photo", api.upload(application, photo, meta, requireNotNull(token)).getJSONObject("asset").getString("id"))
        }
        runAction(action, null, extra)
    }

    fun unlinkConnection(key: String) =
        action(JSONObject().put("action", "connection.unlink").put("data", JSONObject().put("provider", key)))

    /** Saves the composer as a draft shortly after the last change. */
    fun queueDraftSave() {
        val target = destination
        if (target.route != "workspace" || target.section != "composer" || token == null) return
        draftJob?.cancel()
        draftSaveStatus = DraftSaveStatus.Saving
        val source = form
        draftJob = viewModelScope.launch {
            delay(1_500)
            val values = JSONObject()
            source.keys().forEach { key -> if (key != "photos" && !key.startsWith('_')) values.put(key, source.get(key)) }
            values.put("photos", JSONArray(source.rows("photos").map { it.text("id") }))
            draftSaveStatus = try {
                // One key per composer page, so every save of it updates the same draft.
                val key = requestKeys.getOrPut("draft:$target") { requestKey() }
                api.call("workspace.draft", payload = JSONObject().put("id", target.id).put("key", key).put("values", values), token = token)
                DraftSaveStatus.Saved
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DraftSaveStatus.Failed
            }
        }
    }

    fun lookupListingVin() {
        val credential = token ?: run { requireLogin(); return }
        val target = destination
        val vin = form.text("car_vin").trim()
        val category = form.text("category_id")
        listingVinLoading = true
        error = ""
        launchLoad("Не удалось получить данные по VIN.", { listingVinLoading = false }) {
            val answer = api.call("listing.vin", payload = JSONObject().put("vin", vin).put("category_id", category), token = credential)
            if (destination == target) listingVin = ListingVinLookup(target, category, vin, answer)
        }
    }

    fun dismissListingVin() {
        listingVin = null
    }

    /** Puts the chosen VIN variant into the form and reloads it so the catalog fills the car fields. */
    fun applyListingVin(index: Int): Boolean {
        val lookup = listingVin ?: return false
        if (lookup.origin != destination || lookup.vin != form.text("car_vin").trim()) return false
        val variant = lookup.answer.rows("variants").getOrNull(index) ?: return false
        val next = form.copyJson()
        variant.optJSONObject("values")?.let { values -> values.keys().forEach { next.put(it, values.get(it)) } }
        form = next.put("_car_prefill", variant.text("prefill", variant.text("id")))
        listingVin = null
        startReload(keepForm = true)
        return true
    }

    // ---- Listings, sellers, stores ----

    fun favorite(ad: JSONObject) = launchWork {
        val id = ad.optLong("id")
        val desired = !ad.optBoolean("favorite")
        val response = api.call("favorite", payload = JSONObject().put("id", id).put("desired", desired), token = requireNotNull(token))
        val favorite = response.optBoolean("favorite", desired)
        val next = content.copyJson()
        if (destination.route == "listing" && next.optLong("id") == id) next.put("favorite", favorite)
        (next.rows() + next.rows("vip_items")).filter { it.optLong("id") == id }.forEach { it.put("favorite", favorite) }
        content = next
        catalogCache.keys.removeAll { it.route == "favorites" || it.route == "listing" && it.id == id }
    }

    fun contact(listingId: Long, onPhone: (String) -> Unit) = launchWork {
        val response = api.call("listing.phone", payload = JSONObject().put("id", listingId), token = requireNotNull(token))
        onPhone(response.getString("phone"))
    }

    fun revealPhone(listingId: Long, onPhone: (String) -> Unit) = contact(listingId, onPhone)

    fun followSeller(seller: Long, listing: Long, desired: Boolean) = launchWork { followSellerRequest(seller, listing, desired) }

    fun followStore(id: Long, desired: Boolean) = launchWork {
        val response = api.call("store.follow", payload = JSONObject().put("id", id).put("desired", desired), token = requireNotNull(token))
        val next = content.copyJson()
        next.optJSONObject("store")?.let { store ->
            store.put("following", response.getBoolean("following"))
            store.optJSONObject("follow")?.put("following", response.getBoolean("following"))
            if (response.has("followers_count")) store.put("followers_count", response.optLong("followers_count"))
        }
        content = next
        catalogCache.keys.removeAll { it.route == "workspace" && it.section == "business-public" }
    }

    fun reportListing(listing: Long, reason: String, details: String, result: () -> Unit) =
        launchWork { reportListingRequest(listing, reason, details, result) }

    fun openStoreChat(store: JSONObject, token: String) {
        if (!requireLogin()) return
        navigate(Destination("chat.new", params = JSONObject().put("store", store.optLong("id")).put("store_chat_token", token).toString()))
    }

    fun openEditor(listingId: Long) = navigate(Destination("workspace", "composer", listingId))

    fun ownerListingAction(listingId: Long, action: String) = launchWork { changeOwnedListing(null, listingId, "listing.$action") }

    suspend fun ownerStatistics(listingId: Long, from: String?, to: String?): JSONObject {
        val query = JSONObject().put("id", listingId)
        if (from != null) query.put("from", from)
        if (to != null) query.put("to", to)
        return api.call("listing.statistics", query, token = requireNotNull(token))
    }

    fun saveSearch(label: String) {
        val source = if (destination.route == "workspace") form else JSONObject(destination.params)
        val criteria = cleanSearchCriteria(source.keys().asSequence().associateWith { source.text(it) })
        if (criteria.isEmpty()) return
        val next = (listOf(SavedSearch(label, criteria)) + savedSearches.filter { it.criteria != criteria }).take(5)
        if (SavedSearchStore(application).write(next)) savedSearches = next
    }

    // ---- Notifications ----

    fun changeNotifications(action: NotificationAction, ids: Set<Long>, onApplied: (Set<Long>) -> Unit) =
        launchWork { changeNotifications(ids, action, onApplied) }

    fun applyAction(ids: Set<Long>, action: NotificationAction) = changeNotifications(action, ids) {}

    internal fun applyNotifications(response: JSONObject, target: Destination, credential: String) {
        if (token != credential) return
        catalogCache -= target
        response.optJSONObject("notice_counts")?.let { notificationsUnread = it.optInt("unread") }
        if (destination == target) {
            content = response
            contentReceivedAt = SystemClock.elapsedRealtime()
        }
    }

    // ---- Wallet and VIN ----

    fun walletPayment(action: String, fields: JSONObject = JSONObject(), onResult: (JSONObject) -> Unit = {}) = launchWork {
        walletPayment(fields, action) { order ->
            onResult(order)
            // A paid top-up made for a VIN check goes back to that check.
            if (order.text("state") == "succeeded") vinCheckoutReturn?.let { origin ->
                vinCheckoutReturn = null
                val params = JSONObject(origin.checkout.params).put("count", origin.count).put("vin", origin.manualVin ?: JSONObject.NULL)
                trail.lastIndexOf(origin.checkout).takeIf { it >= 0 }?.let { trail = trail.take(it) }
                navigate(origin.checkout.copy(params = params.toString()), back = true)
            }
        }
    }

    fun topUpForVin(count: Int, manualVin: String?) {
        vinCheckoutReturn = VinCheckoutReturn(destination, count, manualVin)
        navigate(paymentPage())
    }

    fun checkVinWalletBalance(onBalance: (Long) -> Unit) = launchWork {
        val balance = api.call("wallet", token = requireNotNull(token)).getLong("balance")
        content = content.copyJson().put("balance", balance)
        onBalance(balance)
    }

    fun setVinReportArchived(id: String, archived: Boolean) = launchWork { setVinReportArchivedRequest(id, archived) }

    fun openVinReport(id: String) = navigate(Destination("vin.report", params = JSONObject().put("report", id).toString()))

    suspend fun loadAvatarSource(): JSONObject = api.call("avatar.source", token = requireNotNull(token))

    // ---- Chat ----

    /**
     * Chat actions (favorite, unfavorite, block, unblock, unread, archive, ...). The value is the
     * chat id for a row of the chat list, or the current state of a toggle, which is then turned.
     */
    fun chatAction(action: String, value: Any? = null) = launchWork {
        val request = JSONObject().put("conversation", value as? Long ?: destination.id).put("action", action)
        if (value is Boolean) request.put("desired", !value)
        api.call("chat.action", payload = request, token = requireNotNull(token))
        catalogCache.keys.removeAll { it.isChat }
        working = false
        reload()
    }

    fun changeChatMessage(id: Long, action: String, text: String = "", onUpdated: (JSONObject) -> Unit, onClose: () -> Unit) = launchWork {
        val target = destination
        val request = JSONObject().put("conversation", destination.id).put("id", id).put("action", action)
        if (action == "edit") request.put("body", text)
        val response = api.call("chat.message", payload = request, token = requireNotNull(token))
        if (action != "edit") mergeChatUpdates(setOf(id))
        // A message hidden for me leaves my thread as a deleted one does.
        val message = response.getJSONObject("message").apply { if (action == "hide") put("deleted", true) }
        mergeChatMessage(target, message)
        onUpdated(message)
        onClose()
    }

    /** An empty emoji takes the reaction back. */
    fun reactToChatMessage(id: Long, emoji: String, fallback: JSONObject, onDone: (JSONObject) -> Unit, optimistic: () -> Unit) {
        optimistic()
        launchWork {
            val target = destination
            val request = JSONObject().put("conversation", destination.id).put("id", id).put("emoji", emoji)
            val response = api.call("chat.react", payload = request, token = requireNotNull(token))
            val message = response.optJSONObject("message") ?: fallback
            mergeChatMessage(target, message)
            onDone(message)
        }
    }

    fun send(text: String, replyToMessageId: Long = 0L) = launchWork {
        val params = JSONObject(destination.params)
        val listing = params.optLong("listing", if (destination.route == "chat.new") destination.id else 0L)
        sendChatMessage(text, listing, params.optLong("store"), replyToMessageId)
    }

    /** Sends a file (photo, video, file, voice) to the open chat; chatId is the message it answers. */
    fun uploadChatAttachment(
        uri: Uri,
        kind: String = "photo",
        caption: String = "",
        replyToMessageId: Long = 0L,
        draftKind: String = kind,
        chatId: Long = replyToMessageId,
        onDone: () -> Unit = {},
    ) = launchWork {
        val meta = JSONObject().put("kind", "chat").put("media", draftKind).put("category_id", 0)
            .put("conversation", destination.id).put("request_key", requestKey())
        if (caption.isNotBlank()) meta.put("caption", caption)
        if (chatId > 0) meta.put("reply_to", chatId)
        sendingMessage = true
        try {
            api.upload(application, uri, meta, requireNotNull(token))
        } finally {
            sendingMessage = false
        }
        sentCounter += 1
        working = false
        onDone()
        reload()
    }

    fun readVisibleMessages(newestVisibleIncomingId: Long) {
        val credential = token ?: return
        if (newestVisibleIncomingId <= lastReadMessage || destination.route != "chat.messages") return
        lastReadMessage = newestVisibleIncomingId
        val request = JSONObject().put("conversation", destination.id).put("message", newestVisibleIncomingId)
        viewModelScope.launch {
            try {
                api.call("chat.read", payload = request, token = credential)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed read mark is sent again with the next visible message.
                if (lastReadMessage == newestVisibleIncomingId) lastReadMessage = 0L
            }
        }
    }

    /** A page of the open chat: around [messageId], or before the message [before]. */
    suspend fun fetchChatThreadPage(messageId: Long = 0L, before: Long = 0L): JSONObject {
        val query = JSONObject().put("conversation", destination.id)
        if (messageId > 0) query.put("around", messageId)
        if (before > 0) query.put("before", before)
        return api.call("chat.messages", query, token = requireNotNull(token))
    }

    suspend fun searchChatThread(query: String, offset: Long): JSONObject = api.call(
        "chat.search", JSONObject().put("conversation", destination.id).put("q", query).put("offset", offset),
        token = requireNotNull(token),
    )

    fun loadOlderMessages() {
        val first = content.rows().firstOrNull()?.optLong("id") ?: return
        val target = destination
        historyLoading = true
        launchLoad("Не удалось загрузить сообщения.", { historyLoading = false }) {
            val older = fetchChatThreadPage(before = first)
            if (destination == target) {
                val items = JSONArray((older.rows() + content.rows()).distinctBy { it.optLong("id") })
                content = content.copyJson().put("items", items).put("more", older.optBoolean("more"))
            }
        }
    }

    fun loadChatListingChoices() {
        val credential = token ?: return
        chatChoicesLoading = true
        launchLoad("Не удалось загрузить объявления.", { chatChoicesLoading = false }) {
            chatListingChoices = api.call("chat.listings", JSONObject().put("conversation", destination.id), token = credential).rows()
        }
    }

    /** Launches [block]; a failure shows the server's message or [fallback], and [finished] runs either way. */
    private fun launchLoad(fallback: String, finished: () -> Unit, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = errorMessage(e, fallback)
            } finally {
                finished()
            }
        }
    }

    fun chatListingPreview(id: Long): JSONObject? = chatListingPreviews[id]

    suspend fun loadChatListingPreview(id: Long): JSONObject? = try {
        api.call("chat.listing", JSONObject().put("id", id), token = token).also { chatListingPreviews[id] = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        chatListingPreviews[id]
    }

    suspend fun loadStickerCatalog() {
        stickerCatalog = api.call("stickers.catalog", token = requireNotNull(token)).stickerShopCatalog()
    }

    suspend fun purchaseStickerPack(id: String, price: Long? = null) {
        val request = JSONObject().put("pack", id)
        if (price != null) request.put("price", price)
        val key = request.toString()
        request.put("key", keyFor(request))
        api.call("stickers.purchase", payload = request, token = requireNotNull(token))
        requestKeys.remove(key)
    }

    // ---- Bug reports ----

    /** The report to send: the description with the screen, the device and the app version. */
    fun buildBugReport(description: String, screen: String, requestId: String): Result<BugReport> = runCatching {
        require(description.isNotBlank()) { "Опишите, что произошло." }
        require(description.length <= 5000) { "Описание должно быть не длиннее 5000 символов." }
        val version = application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty()
        BugReport(
            JSONObject().put("description", description).put("screen", screen).put("route", destination.route)
                .put("section", destination.section).put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", Build.VERSION.RELEASE).put("app_version", version).put("request_key", requestId),
            token,
        )
    }
}

/** A bug report ready to send, with the session it is sent under. */
class BugReport(val payload: JSONObject, val token: String?)
