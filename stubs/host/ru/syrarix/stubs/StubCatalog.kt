// Stands in for the app server's catalog routes: config, categories, localities, listings (home,
// filters, query, paging), category.feed, listing, listing.social, favorites, seller.profile,
// seller.follow, store pages (native.public business-*), listing.report, search suggestions,
// vehicle specifications and the owner's listings — for NativeApi.call and SyrarixApi.
package ru.syrarix.stubs

import org.json.JSONObject

internal class StubCatalog(private val data: StubData) {
    val pageSize = 10

    fun routes(): Map<String, Route> = mapOf(
        "config" to { _: Req -> jo("enabled" to true, "catalog_enabled" to true, "minimum_version" to 1, "latest_version" to 106, "version_name" to "1.0.6", "download_url" to "", "release_notes" to "", "listings" to data.listings.values.count { active(it) }) },
        "categories" to { _: Req -> jo("items" to ja(data.categories.map { (id, parent, name) -> jo("id" to id, "parent_id" to parent, "name" to name, "count" to data.listings.values.count { active(it) && inCategory(it, id) }) })) },
        "localities" to { _: Req -> jo("items" to ja(data.localities)) },
        "listings" to ::listings,
        "category.feed" to ::listings,
        "listing" to ::listing,
        "listing.social" to ::social,
        "listing.phone" to ::phone,
        "listing.contact" to ::phone,
        "favorite" to ::favorite,
        "favorites.toggle" to ::favorite,
        "listing.favorite" to ::favorite,
        "favorites" to ::favorites,
        "seller.profile" to ::seller,
        "seller.follow" to ::follow,
        "store.follow" to ::followStore,
        "listing.report" to ::report,
        "own-listings" to ::ownListings,
        "owner.statistics" to ::statistics,
        "listing.statistics" to ::statistics,
        "search.suggest" to ::suggest,
        "vehicle.specifications" to ::specifications,
        "listings.map" to { req: Req -> jo("items" to ja(filtered(req).map { jo("id" to it.id, "title" to it.title, "price" to it.price.toString(), "latitude" to it.latitude, "longitude" to it.longitude) })) },
    )

    fun active(listing: Listing) = listing.status == "active" && listing.expiresAt > System.currentTimeMillis()
    fun inCategory(listing: Listing, category: Long): Boolean =
        listing.categoryId == category || data.categories.any { it.first == listing.categoryId && it.second == category }

    fun listingOr404(id: Long): Listing = data.listings[id] ?: throw Fail(404, "listing_not_found", "Объявление не найдено")

    /** Active listings matching the query, category, locality, seller and price/year filters, in the asked order. */
    fun filtered(req: Req): List<Listing> {
        val query = req.str("q").trim().lowercase()
        val category = req.long("category", req.long("category_id"))
        val locality = req.str("locality").takeIf { it.isNotBlank() && it != "Вся Калининградская область" }
        val priceFrom = req.long("price_from", req.long("price_min"))
        val priceTo = req.long("price_to", req.long("price_max"))
        val yearFrom = req.long("year_from")
        val yearTo = req.long("year_to")
        val seller = req.long("seller")
        val rows = data.listings.values.filter { listing ->
            val year = listing.specs.firstOrNull { it.first == "year" }?.third?.toLongOrNull() ?: 0L
            active(listing) &&
                (query.isEmpty() || query.split(' ').filter { it.isNotBlank() }.all { word -> listing.title.lowercase().contains(word) || listing.description.lowercase().contains(word) }) &&
                (category <= 0 || inCategory(listing, category)) &&
                (locality == null || listing.location == locality) &&
                (priceFrom <= 0 || listing.price >= priceFrom) && (priceTo <= 0 || listing.price <= priceTo) &&
                (yearFrom <= 0 || year >= yearFrom) && (yearTo <= 0 || year <= yearTo) &&
                (seller <= 0 || listing.sellerId == seller)
        }
        return when (req.str("sort", req.str("order"))) {
            "cheap", "price_asc" -> rows.sortedBy { it.price }
            "expensive", "price_desc" -> rows.sortedByDescending { it.price }
            else -> rows.sortedByDescending { maxOf(it.createdAt, it.bumpedAt) }
        }
    }

    fun page(rows: List<JSONObject>, page: Int): Pair<List<JSONObject>, Int> = rows.page(page, pageSize)

    private fun listings(req: Req): JSONObject {
        val viewer = req.user
        val rows = filtered(req)
        val (items, pages) = page(rows.map { data.listingRow(it, viewer) }, req.int("page", 1))
        val result = jo("items" to ja(items), "page" to req.int("page", 1).coerceAtLeast(1), "pages" to pages, "total" to rows.size,
            "locality" to req.str("locality", "Вся Калининградская область"), "q" to req.str("q"))
        if (req.has("home_showcase")) {
            val now = System.currentTimeMillis()
            result.put("vip_items", ja(data.listings.values.filter { active(it) && it.vipUntil > now }.map { data.listingRow(it, viewer) }))
        }
        val category = req.long("category")
        data.categories.firstOrNull { it.first == category }?.let { (id, parent, name) ->
            result.put("category", jo("id" to id, "parent_id" to parent, "name" to name))
            result.put("categories", ja(data.categories.filter { it.second == id }.map { jo("id" to it.first, "name" to it.third) }))
        }
        return result
    }

    private fun listing(req: Req): JSONObject {
        val viewer = req.user
        val listing = listingOr404(req.long("id"))
        val mine = viewer?.id == listing.sellerId
        // A closed (archived) listing is still shown to others, with its badge (DetailScreen).
        if (!mine && listing.status !in setOf("active", "archived")) throw Fail(410, "listing_closed", "Объявление снято с публикации")
        if (req.str("record_view") != "0" && !mine) {
            listing.views++
            viewer?.let { user -> data.viewed.getOrPut(user.id) { mutableMapOf() }[listing.id] = System.currentTimeMillis() }
        }
        val seller = data.user(listing.sellerId)
        val row = data.listingRow(listing, viewer)
        row.put("description", listing.description)
            .put("details", ja(listing.specs.map { (name, label, value) -> jo("name" to name, "label" to label, "value" to value) }))
            .put("seller", data.sellerJson(listing.sellerId, viewer))
            .put("phone", seller?.phone?.takeIf { it.isNotBlank() }?.let { it.take(2) + " *** ***-**-" + it.takeLast(2) }.orEmpty())
            .put("view_count", listing.views)
            .put("share_url", "$SITE/listing.php?id=${listing.id}")
            .put("body", jo("status" to "Без окрасов и повреждений", "views" to ja(listOf("front" to "Спереди", "left" to "Слева", "rear" to "Сзади", "right" to "Справа").map { jo("id" to it.first, "title" to it.second, "markers" to ja(emptyList())) })))
            .put("vin_available", listing.vin.isNotBlank())
            .put("car_history", listing.vin.isNotBlank())
            .put("social", socialOf(listing, viewer))
            .put("can_book", listing.storeId > 0 && !mine && listing.status == "active")
            .put("map", jo("latitude" to listing.latitude, "longitude" to listing.longitude, "approximate" to true, "address" to listing.location))
        data.stores[listing.storeId]?.let { row.put("store", storeJson(it, viewer)) }
        if (mine) row.put("owner_actions", ownerActions(listing)).put("stats", stats(listing))
        return row
    }

    private fun socialOf(listing: Listing, viewer: User?) = jo(
        "favorite" to (viewer != null && listing.id in data.favorites(viewer.id)),
        "favorites_count" to data.favorites.values.count { listing.id in it },
        "following" to (viewer != null && listing.sellerId in data.following[viewer.id].orEmpty()),
        "can_report" to (viewer != null && viewer.id != listing.sellerId),
        "reported" to false, "view_count" to listing.views,
        "share_url" to "$SITE/listing.php?id=${listing.id}",
    )

    private fun social(req: Req): JSONObject {
        val listing = listingOr404(req.long("id"))
        val social = socialOf(listing, req.user)
        return JSONObject(social.toString()).put("social", social)
    }

    private fun phone(req: Req): JSONObject {
        val me = req.me()
        val listing = listingOr404(req.long("id"))
        val phone = data.user(listing.sellerId)?.phone.orEmpty()
        if (phone.isBlank()) throw Fail(404, "phone_hidden", "Продавец скрыл телефон. Напишите в чат.")
        if (me.id != listing.sellerId) listing.contacts++
        return jo("phone" to phone, "id" to listing.id)
    }

    private fun favorite(req: Req): JSONObject {
        val me = req.me()
        val listing = listingOr404(req.long("id", req.long("listing_id")))
        val list = data.favorites(me.id)
        val desired = if (req.has("desired")) req.bool("desired") else listing.id !in list
        list.remove(listing.id)
        if (desired) list.add(0, listing.id)
        return jo("id" to listing.id, "favorite" to desired, "favorites_count" to data.favorites.values.count { listing.id in it }, "favorite_counts" to favoriteCounts(me))
    }

    private fun favoriteState(listing: Listing?) = when {
        listing == null -> "unavailable"
        active(listing) -> "active"
        listing.status == "archived" || listing.status == "closed" -> "closed"
        else -> "unavailable"
    }

    private fun favoriteCounts(me: User): JSONObject {
        val states = data.favorites(me.id).map { favoriteState(data.listings[it]) }
        return jo("all" to states.size, "active" to states.count { it == "active" }, "closed" to states.count { it == "closed" }, "unavailable" to states.count { it == "unavailable" })
    }

    private fun favorites(req: Req): JSONObject {
        val me = req.me()
        val filter = req.str("favorite_filter", "all")
        val ids = data.favorites(me.id).filter { filter == "all" || favoriteState(data.listings[it]) == filter }
        val offset = req.int("favorite_offset").coerceAtLeast(0)
        val rows = ids.drop(offset).take(pageSize).map { id ->
            val listing = data.listings[id]
            (listing?.let { data.listingRow(it, me) } ?: jo("id" to id, "title" to "Объявление удалено"))
                .put("favorite_state", favoriteState(listing)).put("subtitle", listing?.location.orEmpty())
                .put("actions", ja(listOfNotNull(listing?.let { jo("action" to "open", "title" to "Открыть", "data" to jo("route" to "listing", "id" to id)) },
                    jo("action" to "favorite", "title" to "Убрать из избранного", "data" to jo("id" to id, "desired" to false)))))
        }
        return jo("items" to ja(rows), "favorite_counts" to favoriteCounts(me), "favorite_filter" to filter, "total" to ids.size,
            "pages" to maxOf(1, (ids.size + pageSize - 1) / pageSize), "more" to (offset + rows.size < ids.size))
    }

    fun storeJson(store: Store, viewer: User?): JSONObject {
        val rated = data.reviews.filter { it.storeId == store.id }
        val average = rated.map { it.rating }.average().takeIf { !it.isNaN() }?.let { Math.round(it * 10) / 10.0 } ?: 0.0
        val followers = data.followingStores.values.count { store.id in it }
        val following = viewer != null && store.id in data.followingStores[viewer.id].orEmpty()
        return jo(
            "id" to store.id, "name" to store.name, "description" to store.description, "address" to store.address,
            "logo" to "$SITE/uploads/business/${store.id}-logo.png", "logo_preview" to "$SITE/uploads/business/${store.id}-logo.png",
            "cover" to "$SITE/uploads/business/${store.id}-cover.png", "cover_preview" to "$SITE/uploads/business/${store.id}-cover.png",
            "verified" to store.verified, "review_summary" to jo("average" to average, "count" to rated.size), "followers_count" to followers,
            "hours" to store.hours, "is_open" to isOpen(), "directions" to ja(store.directions), "owner_id" to store.ownerId,
            "latitude" to store.latitude, "longitude" to store.longitude,
            "follow" to jo("following" to following, "followers_count" to followers, "can_follow" to (viewer != null && viewer.id != store.ownerId)),
        )
    }

    private fun isOpen(): Boolean {
        val now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Kaliningrad"))
        val hour = now.get(java.util.Calendar.HOUR_OF_DAY)
        return when (now.get(java.util.Calendar.DAY_OF_WEEK)) { java.util.Calendar.SUNDAY -> false; java.util.Calendar.SATURDAY -> hour in 10 until 16; else -> hour in 9 until 19 }
    }

    private fun seller(req: Req): JSONObject {
        val viewer = req.user
        val seller = data.user(req.long("id"))?.takeIf { !it.deleted } ?: throw Fail(404, "seller_not_found", "Продавец не найден")
        val own = data.listings.values.filter { it.sellerId == seller.id }
        val tab = req.str("tab", "active")
        val query = req.str("q").trim().lowercase()
        val rows = when (tab) {
            "reviews" -> data.reviews.filter { it.sellerId == seller.id }.map(::reviewJson)
            "completed" -> own.filter { !active(it) }.map { data.listingRow(it, viewer) }
            else -> own.filter { active(it) }.map { data.listingRow(it, viewer) }
        }.filter { query.isEmpty() || it.optString("title").lowercase().contains(query) || it.optString("text").lowercase().contains(query) }
        val (items, pages) = page(rows, req.int("page", 1))
        val chatListing = own.firstOrNull { active(it) }
        val store = data.stores[seller.storeId]
        return jo(
            "seller" to data.sellerJson(seller.id, viewer), "tab" to tab, "items" to ja(items), "pages" to pages, "total" to rows.size,
            "profile" to jo("active_count" to own.count { active(it) }, "completed_count" to own.count { !active(it) }, "since_year" to seller.sinceYear),
            "chat_listing" to (chatListing?.let { jo("id" to it.id, "title" to it.title) }),
            "map" to (store?.let { jo("latitude" to it.latitude, "longitude" to it.longitude, "approximate" to false, "address" to it.address) }
                ?: jo("latitude" to (own.firstOrNull()?.latitude ?: 54.71), "longitude" to (own.firstOrNull()?.longitude ?: 20.45), "approximate" to true, "address" to seller.locality)),
            "awards" to ja(if (own.size >= 3) listOf(jo("code" to "active_seller", "title" to "Активный продавец", "image" to "", "earned_label" to "3+ объявления")) else emptyList()),
            "store" to store?.let { storeJson(it, viewer) },
        )
    }

    fun reviewJson(review: Review) = jo(
        "id" to review.id, "author_name" to data.user(review.authorId)?.name.orEmpty(), "author_avatar" to data.user(review.authorId)?.avatar.orEmpty(),
        "date" to data.publicationDate(review.createdAt), "rating" to review.rating, "listing_title" to review.listingTitle,
        "text" to review.text, "seller_reply" to review.reply, "created_at" to stamp(review.createdAt),
        // The seller profile's review card reads the same fields as name, body and reply.
        "name" to data.user(review.authorId)?.name.orEmpty(), "body" to review.text, "reply" to review.reply,
    )

    private fun follow(req: Req): JSONObject {
        val me = req.me()
        val seller = data.user(req.long("id"))?.takeIf { !it.deleted } ?: throw Fail(404, "seller_not_found", "Продавец не найден")
        if (seller.id == me.id) throw Fail(422, "self_follow", "Нельзя подписаться на себя")
        val set = data.following.getOrPut(me.id) { mutableSetOf() }
        val desired = if (req.has("desired")) req.bool("desired") else seller.id !in set
        if (desired && set.add(seller.id)) data.notify(seller.id, "Новый подписчик", "${me.name} подписался на ваши объявления.", me.name)
        if (!desired) set.remove(seller.id)
        return jo("following" to desired, "followers" to data.following.values.count { seller.id in it })
    }

    private fun followStore(req: Req): JSONObject {
        val me = req.me()
        val store = data.stores[req.long("id", req.long("store_id"))] ?: throw Fail(404, "store_not_found", "Магазин не найден")
        val set = data.followingStores.getOrPut(me.id) { mutableSetOf() }
        val desired = if (req.has("desired")) req.bool("desired") else store.id !in set
        if (desired) set.add(store.id) else set.remove(store.id)
        val result = storeJson(store, me).getJSONObject("follow")
        return JSONObject(result.toString()).put("follow", result).put("store", storeJson(store, me))
    }

    private fun report(req: Req): JSONObject {
        val me = req.me()
        val listing = listingOr404(req.long("id"))
        val reason = req.str("reason")
        if (reason !in setOf("fraud", "spam", "abuse", "false_info", "prohibited", "duplicate", "other")) throw Fail(422, "invalid_reason", "Выберите причину жалобы")
        val details = req.str("details").trim()
        if (reason == "other" && details.codePointCount(0, details.length) < 10) throw Fail(422, "details_required", "Опишите проблему подробнее")
        if (me.id == listing.sellerId) throw Fail(422, "own_listing", "Нельзя пожаловаться на своё объявление")
        listing.reports++
        data.cases += SupportCase(data.id(), me.id, "Жалоба на объявление №${listing.id}", "$reason: $details").also { it.state = "accepted" }
        return jo("reported" to true, "can_report" to false)
    }

    fun ownerActions(listing: Listing) = jo(
        "edit" to true, "archive" to (listing.status == "active"), "promote" to active(listing),
        "repost" to (listing.status == "archived"), "renew" to (listing.status == "active" && listing.expiresAt - System.currentTimeMillis() < 7 * DAY),
        "auto_renew" to (listing.status == "active"), "auto_renew_enabled" to listing.autoRenew,
    )

    fun stats(listing: Listing) = jo(
        "views" to listing.views, "contact" to listing.contacts, "favorite" to data.favorites.values.count { listing.id in it },
        "today" to listing.views.coerceAtMost(3), "contact_today" to listing.contacts.coerceAtMost(1), "favorite_today" to 0,
    )

    private fun ownListings(req: Req): JSONObject {
        val me = req.me()
        val status = req.str("status", "active")
        val mine = data.listings.values.filter { it.sellerId == me.id }
        fun tabOf(listing: Listing) = when (listing.status) {
            "draft", "deleted", "pending", "rejected" -> listing.status
            "active" -> if (listing.expiresAt < System.currentTimeMillis()) "archived" else "active"
            else -> "archived"
        }
        val rows = mine.filter { tabOf(it) == status }.sortedByDescending { it.createdAt }.map { listing ->
            data.listingRow(listing, me).put("owner_actions", ownerActions(listing)).put("stats", stats(listing))
        }
        val (items, pages) = page(rows, req.int("page", 1))
        return jo("items" to ja(items), "pages" to pages, "total" to rows.size, "status" to status,
            "tabs" to ja(listOf("active" to "Активные", "pending" to "На проверке", "rejected" to "Нужны исправления", "archived" to "Архив").map { (key, title) -> jo("key" to key, "status" to key, "title" to title, "count" to mine.count { tabOf(it) == key }) }))
    }

    /** Per-day figures of an own listing between optional ISO dates (from, to). */
    private fun statistics(req: Req): JSONObject {
        val me = req.me()
        val listing = listingOr404(req.long("id"))
        if (listing.sellerId != me.id) throw Fail(403, "forbidden", "Это не ваше объявление")
        val format = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
        val to = runCatching { format.parse(req.str("to"))!!.time }.getOrDefault(System.currentTimeMillis())
        val from = runCatching { format.parse(req.str("from"))!!.time }.getOrDefault(maxOf(listing.createdAt, to - 13 * DAY))
        val days = generateSequence(from) { it + DAY }.takeWhile { it <= to }.toList()
        // The listing's totals are spread over its days, the latest day taking the remainder.
        val rows = days.mapIndexed { i, day ->
            fun share(total: Int) = if (i == days.lastIndex) total - (total / days.size) * (days.size - 1) else total / days.size
            jo("date" to format.format(java.util.Date(day)), "views" to share(listing.views), "contact" to share(listing.contacts), "favorite" to share(data.favorites.values.count { listing.id in it }))
        }
        return jo("from" to format.format(java.util.Date(from)), "to" to format.format(java.util.Date(to)), "days" to ja(rows), "stats" to stats(listing))
    }

    /** search_suggest.php (not wrapped): listing titles, categories and localities matching q. */
    private fun suggest(req: Req): JSONObject {
        val query = req.str("q").trim().lowercase()
        val locality = req.str("locality")
        val titles = data.listings.values.filter { active(it) && (locality.isBlank() || it.location == locality) && it.title.lowercase().contains(query) }
            .map { jo("title" to it.title, "query" to it.title.substringBefore(','), "kind" to "listing", "id" to it.id, "category_id" to it.categoryId) }
        val categories = data.categories.filter { it.third.lowercase().contains(query) }
            .map { jo("title" to it.third, "query" to "", "kind" to "category", "category_id" to it.first) }
        return jo("items" to ja((categories + titles).take(8)), "q" to req.str("q"))
    }

    /** vehicle-specifications.php (not wrapped): the listing's characteristics grouped. */
    private fun specifications(req: Req): JSONObject {
        val listing = data.listings[req.long("listing")] ?: throw Fail(404, "listing_not_found", "Объявление не найдено")
        val groups = listOf(
            "Основное" to setOf("year", "mileage", "color"),
            "Двигатель и трансмиссия" to setOf("fuel", "power", "gearbox", "drive"),
        ).map { (title, names) ->
            jo("title" to title, "rows" to ja(listing.specs.filter { it.first in names }.map { (name, label, value) ->
                jo("name" to name, "label" to label, "value" to value, "color_hex" to (if (name == "color") colorHex(value) else ""))
            }))
        }.filter { it.getJSONArray("rows").length() > 0 }
        return jo("partial" to (listing.vin.isBlank() || listing.specs.size < 7), "groups" to ja(groups))
    }

    private fun colorHex(name: String) = mapOf("Белый" to "#FFFFFF", "Чёрный" to "#111111", "Серый" to "#8A8D91", "Синий" to "#1E4FA8",
        "Красный" to "#C62828", "Серебристый" to "#C0C0C0", "Оранжевый" to "#EF7D1A")[name].orEmpty()
}
