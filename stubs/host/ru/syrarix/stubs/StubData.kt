// Stands in for the app server's database: the in-memory store behind the stand-in server
// (StubServer), seeded with a few categories, sellers, a store, listings with generated photos,
// chats, notifications, a decided report and sticker packs. Every route reads and changes only
// this store; the server holds its lock (synchronized(data)) around each request.
package ru.syrarix.stubs

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds JSON helpers, UTC timestamps and the data classes, then keeps every user, listing, chat,
 * message, wallet entry and sticker pack in the maps and lists of StubData, which init fills with
 * a fixed starting set. Handlers look records up by id in these collections and change them in
 * place, so a later request sees every earlier change. New records take ids from id(), which
 * counts up from 1001, while the seeded records use small fixed ids. This keeps new ids apart from
 * the seeded ones.
 */
internal fun jo(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
internal fun ja(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

/** One page (from 1; lower asks give the first) of [size] rows, with the page count (at least 1). */
internal fun <T> List<T>.page(page: Int, size: Int): Pair<List<T>, Int> =
    drop((page.coerceAtLeast(1) - 1) * size).take(size) to maxOf(1, (this.size + size - 1) / size)

/** Server time as the app reads it: "yyyy-MM-dd HH:mm:ss" in UTC. */
internal fun stamp(millis: Long?): Any = millis?.let {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
} ?: JSONObject.NULL

internal fun hex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** Public media host of the app (approvedPhotoUrl accepts only it); chat media come from the app host. */
internal const val SITE = "https://syrarix.ru"
internal const val APP = "https://app.example"
internal const val DAY = 86_400_000L

class User(val id: Long, var email: String, var name: String) {
    var password: String? = null
    var deleted = false
    var verified = true
    var phone = ""
    var address = ""
    var locality = "Калининград"
    var avatar = ""
    var balance = 0L
    var vinCredits = 0
    var storeId = 0L
    var sinceYear = 2021
    var recoveryCodes = mutableListOf<String>()
    /** Saved values of the account forms (settings, consents, gifts, publication defaults...). */
    val settings = JSONObject()
    var nextSpin = 0L
    var featuredAwards = JSONArray()
}

class Store(val id: Long, val ownerId: Long, var name: String, var description: String, var address: String) {
    var hours = "Пн–Пт 9:00–19:00, Сб 10:00–16:00"
    var verified = true
    var latitude = 54.7104
    var longitude = 20.4522
    val directions = mutableListOf("Продажа автомобилей", "Trade-in", "Кредит")
}

class Listing(val id: Long, var sellerId: Long, var categoryId: Long, var title: String, var price: Long, var location: String) {
    var storeId = 0L
    var description = ""
    val photos = mutableListOf<String>()
    /** Characteristics as (name, label, value). */
    val specs = mutableListOf<Triple<String, String, String>>()
    var vin = ""
    var status = "active"
    var createdAt = System.currentTimeMillis()
    var expiresAt = createdAt + 30 * DAY
    var views = 0
    var contacts = 0
    var vipUntil = 0L
    var highlightUntil = 0L
    var bumpedAt = 0L
    var autoRenew = false
    var reports = 0
    var latitude = 54.7104
    var longitude = 20.4522
    /** Composer form values kept as sent (title, price, description, location, category_id, car_*...). */
    val form = JSONObject()
}

class Chat(val id: Long, val listingId: Long, val storeId: Long, val a: Long, val b: Long) {
    val archived = mutableSetOf<Long>()
    val blocked = mutableSetOf<Long>()
    val favorite = mutableSetOf<Long>()
    val markedUnread = mutableSetOf<Long>()
    val deletedFor = mutableSetOf<Long>()
    fun other(me: Long) = if (me == a) b else a
    fun has(user: Long) = a == user || b == user
    /** Either side has blocked the other. */
    fun blockedFor(user: Long) = user in blocked || other(user) in blocked
}

class Message(val id: Long, val chatId: Long, val senderId: Long, var body: String, val createdAt: Long, val replyTo: Long, val media: List<JSONObject>) {
    var edited = false
    var deleted = false
    var readAt = 0L
    val reactions = linkedMapOf<String, MutableSet<Long>>()
    val hiddenFor = mutableSetOf<Long>()
    var requestKey = ""
}

class Notice(val id: Long, val userId: Long, val title: String, val body: String, val sender: String, val link: String, val createdAt: Long) {
    var readAt = 0L
    var archivedAt = 0L
}

class WalletOp(val id: Long, val userId: Long, val amount: Long, val kind: String, val title: String, val reason: String, val balanceAfter: Long) {
    val createdAt = System.currentTimeMillis()
    var listingId = 0L
    var service = ""
    var paymentId = 0L
    var days = 0
    var couponTitle = ""
}

class Payment(val id: Long, val userId: Long, val number: Long, val amount: Long, val kd: Long) {
    val createdAt = System.currentTimeMillis()
    var state = "created"
    var mode = "live"
    var receiptState = ""
    var requestKey = ""
}

class VinReport(val id: String, val userId: Long, val listingId: Long, val vin: String) {
    val createdAt = System.currentTimeMillis()
    var archived = false
    var title = ""
}

class Review(val id: Long, val storeId: Long, val sellerId: Long, val authorId: Long, val rating: Int, val text: String, val listingTitle: String) {
    val createdAt = System.currentTimeMillis()
    var reply = ""
}

class SupportCase(val id: Long, val userId: Long, val subject: String, val body: String) {
    val createdAt = System.currentTimeMillis()
    var state = "open"
    var decision = ""
    var appealStatus = ""
    var appealReason = ""
    var appealPhoto = ""
}

class Media(val mime: String, val bytes: ByteArray, val ownerId: Long = 0L)

class StickerPack(val id: Long, val title: String, val description: String, val price: Long, val stickers: List<Pair<Long, String>>)

class StubData {
    @Volatile var billingPaid = false
    private var nextId = 1000L
    fun id() = ++nextId

    val users = linkedMapOf<Long, User>()
    val stores = linkedMapOf<Long, Store>()
    val categories = mutableListOf<Triple<Long, Long, String>>()
    val listings = linkedMapOf<Long, Listing>()
    val chats = linkedMapOf<Long, Chat>()
    val messages = mutableListOf<Message>()
    val notices = mutableListOf<Notice>()
    val walletOps = mutableListOf<WalletOp>()
    val payments = linkedMapOf<Long, Payment>()
    val vinReports = linkedMapOf<String, VinReport>()
    val reviews = mutableListOf<Review>()
    val cases = mutableListOf<SupportCase>()
    val stickerPacks = mutableListOf<StickerPack>()
    val ownedPacks = mutableMapOf<Long, MutableSet<Long>>()
    val media = linkedMapOf<String, Media>()
    /** user -> listing ids, newest first. */
    val favorites = mutableMapOf<Long, MutableList<Long>>()
    /** user -> listing id -> when it was last viewed. */
    val viewed = mutableMapOf<Long, MutableMap<Long, Long>>()
    /** user -> followed seller ids / store ids. */
    val following = mutableMapOf<Long, MutableSet<Long>>()
    val followingStores = mutableMapOf<Long, MutableSet<Long>>()
    /** token -> user id, with the device the session was made on. */
    val sessions = linkedMapOf<String, Long>()
    val sessionStarted = mutableMapOf<String, Long>()
    val pushTokens = mutableMapOf<Long, JSONObject>()
    /** lower-case e-mail -> last code; captcha id -> answer. */
    val codes = mutableMapOf<String, String>()
    val captchas = mutableMapOf<String, String>()
    val localities = listOf("Калининград", "Зеленоградск", "Светлогорск", "Балтийск", "Советск", "Черняховск", "Гурьевск", "Пионерский")

    fun user(id: Long) = users[id]
    fun userForToken(token: String?): User? = token?.let { sessions[it] }?.let { users[it] }?.takeIf { !it.deleted }
    fun endSession(token: String?) { sessions.remove(token); sessionStarted.remove(token) }

    /** Makes a new e-mail code for [email] (the last one counts) and prints it to the log. */
    fun sendCode(email: String, purpose: String = ""): String {
        val code = "%06d".format(SecureRandom().nextInt(1_000_000))
        codes[email.lowercase()] = code
        println("[stub-server] e-mail code for $email${if (purpose.isEmpty()) "" else " ($purpose)"}: $code")
        return code
    }
    fun favorites(user: Long) = favorites.getOrPut(user) { mutableListOf() }
    fun chatMessages(chat: Long) = messages.filter { it.chatId == chat }
    fun unread(chat: Chat, me: Long) = chatMessages(chat.id).count { it.senderId != me && it.readAt == 0L && !it.deleted }

    /** Adds to the wallet and writes the operation; a charge below zero balance is refused by the callers first. */
    fun walletOp(user: User, amount: Long, kind: String, title: String, reason: String = ""): WalletOp {
        user.balance += amount
        return WalletOp(id(), user.id, amount, kind, title, reason, user.balance).also { walletOps += it }
    }

    fun notify(userId: Long, title: String, body: String, sender: String = "SyraRix", link: String = "") {
        notices += Notice(id(), userId, title, body, sender, link, System.currentTimeMillis())
    }

    // ---- JSON shapes shared by the routes ----

    fun photoUrl(path: String) = "$SITE/public-image.php?path=$path"

    fun sellerJson(id: Long, viewer: User?): JSONObject {
        val seller = users[id] ?: return JSONObject()
        val store = stores[seller.storeId]
        val rated = reviews.filter { it.sellerId == id }
        return jo(
            "id" to seller.id, "name" to (store?.name ?: seller.name), "person_name" to seller.name,
            "avatar" to seller.avatar, "business" to (store != null), "store_id" to (store?.id ?: 0L),
            "verified" to seller.verified, "can_follow" to (viewer?.id != id), "following" to (viewer != null && id in following[viewer.id].orEmpty()),
            "followers" to following.values.count { id in it },
            "rating" to jo("count" to rated.size, "average" to (rated.map { it.rating }.average().takeIf { !it.isNaN() }?.let { Math.round(it * 10) / 10.0 } ?: 0.0)),
            "review_label" to "${rated.size} ${plural(rated.size, "отзыв", "отзыва", "отзывов")}",
            "since_year" to seller.sinceYear, "phone_verified" to seller.phone.isNotBlank(),
        )
    }

    fun listingRow(listing: Listing, viewer: User?): JSONObject {
        val now = System.currentTimeMillis()
        val seller = users[listing.sellerId]
        val spec = listing.specs.associate { it.first to it.third }
        return jo(
            "id" to listing.id, "title" to listing.title, "price" to listing.price.toString(),
            "location" to listing.location, "locality" to listing.location, "category_id" to listing.categoryId,
            "photo" to listing.photos.firstOrNull()?.let(::photoUrl).orEmpty(), "photos" to ja(listing.photos.map(::photoUrl)),
            "summary" to listOfNotNull(spec["year"], spec["mileage"], spec["fuel"]).joinToString(" · "),
            "publication_date" to publicationDate(listing.createdAt), "created_at" to stamp(listing.createdAt),
            "favorite" to (viewer != null && listing.id in favorites(viewer.id)), "favorites_count" to favorites.values.count { listing.id in it },
            "can_message" to (viewer?.id != listing.sellerId), "can_call" to (seller?.phone?.isNotBlank() == true && viewer?.id != listing.sellerId),
            "mine" to (viewer?.id == listing.sellerId), "status" to listing.status, "expired" to (listing.expiresAt < now),
            "expires_at" to stamp(listing.expiresAt), "vip" to (listing.vipUntil > now), "highlight" to (listing.highlightUntil > now),
            "vip_ends_at" to (if (listing.vipUntil > now) stamp(listing.vipUntil) else null),
            "highlight_ends_at" to (if (listing.highlightUntil > now) stamp(listing.highlightUntil) else null),
            "seller" to jo("id" to listing.sellerId, "name" to (stores[listing.storeId]?.name ?: seller?.name.orEmpty()), "avatar" to seller?.avatar.orEmpty(), "business" to (listing.storeId > 0)),
            "store_id" to listing.storeId, "views" to listing.views, "vin" to listing.vin, "latitude" to listing.latitude, "longitude" to listing.longitude,
        )
    }

    fun publicationDate(millis: Long): String {
        val days = ((System.currentTimeMillis() - millis) / DAY).toInt()
        return when (days) { 0 -> "Сегодня"; 1 -> "Вчера"; else -> SimpleDateFormat("d MMMM", Locale.forLanguageTag("ru")).format(Date(millis)) }
    }

    fun plural(n: Int, one: String, few: String, many: String): String {
        val d = n % 100
        return when { d in 11..14 -> many; d % 10 == 1 -> one; d % 10 in 2..4 -> few; else -> many }
    }

    // ---- seed ----

    init {
        categories += listOf(
            Triple(1L, 0L, "Легковые автомобили"), Triple(2L, 0L, "Мотоциклы"), Triple(3L, 0L, "Грузовики и спецтехника"),
            Triple(4L, 0L, "Запчасти и шины"), Triple(11L, 1L, "Седаны"), Triple(12L, 1L, "Кроссоверы"),
        )
        val buyer = User(1, "buyer@syrarix.test", "Анна Смирнова").apply { phone = "+79110000001"; address = "Калининград, ул. Горького, 10"; sinceYear = 2022 }
        val dealer = User(2, "seller@syrarix.test", "Игорь Петров").apply { phone = "+79110000002"; password = "seller-password"; storeId = 1; sinceYear = 2019 }
        val maria = User(3, "maria@syrarix.test", "Мария Кузнецова").apply { phone = "+79110000003"; locality = "Зеленоградск" }
        val oleg = User(4, "oleg@syrarix.test", "Олег Васильев").apply { locality = "Советск" }
        val left = User(5, "deleted@syrarix.test", "Пётр Удалённый").apply { deleted = true }
        listOf(buyer, dealer, maria, oleg, left).forEach { user ->
            users[user.id] = user
            user.avatar = "$SITE/uploads/avatars/${user.id}.png"
            media["/uploads/avatars/${user.id}.png"] = Media("image/png", StubImages.png(96, 96, user.id * 7))
        }
        dealer.recoveryCodes += "RCVR-2F9K-7QXM-4TZB-8WLD"
        stores[1] = Store(1, 2, "Балтик Авто", "Автомобили с пробегом и новые, проверка по VIN, обмен.", "Калининград, Московский проспект, 120")
        media["/uploads/business/1-logo.png"] = Media("image/png", StubImages.png(96, 96, 41))
        media["/uploads/business/1-cover.png"] = Media("image/png", StubImages.png(320, 120, 42))
        data class Car(val seller: Long, val cat: Long, val title: String, val price: Long, val place: String, val year: Int, val km: Int, val fuel: String, val hp: Int, val box: String, val drive: String, val color: String, val vin: String)
        val cars = listOf(
            Car(2, 11, "Toyota Camry 2.5 AT, 2019", 2_450_000, "Калининград", 2019, 68_000, "Бензин", 181, "Автомат", "Передний", "Белый", "JTNB11HK503012345"),
            Car(2, 12, "Kia Sportage 2.0 AT, 2020", 2_290_000, "Калининград", 2020, 54_000, "Бензин", 150, "Автомат", "Полный", "Серый", "U5YPH81AGLL012345"),
            Car(2, 12, "Volkswagen Tiguan 1.4 AMT, 2018", 2_050_000, "Калининград", 2018, 91_000, "Бензин", 150, "Робот", "Передний", "Синий", "WVGZZZ5NZJW012345"),
            Car(3, 11, "Hyundai Solaris 1.6 MT, 2017", 980_000, "Зеленоградск", 2017, 120_000, "Бензин", 123, "Механика", "Передний", "Красный", "Z94CT41DBHR012345"),
            Car(3, 1, "Lada Vesta 1.6 MT, 2021", 1_150_000, "Зеленоградск", 2021, 35_000, "Бензин", 106, "Механика", "Передний", "Белый", "XTAGFL110MY012345"),
            Car(4, 11, "Skoda Octavia 1.8 AMT, 2016", 1_390_000, "Советск", 2016, 142_000, "Бензин", 180, "Робот", "Передний", "Чёрный", "TMBAG7NE0G0012345"),
            Car(4, 3, "ГАЗель Next 2.8 MT, 2019", 1_850_000, "Черняховск", 2019, 160_000, "Дизель", 149, "Механика", "Задний", "Белый", "X96A21R32K2012345"),
            Car(3, 2, "Yamaha MT-07, 2020", 690_000, "Светлогорск", 2020, 8_000, "Бензин", 73, "Механика", "Задний", "Синий", "JYARM29E0LA012345"),
            Car(2, 1, "BMW 320d xDrive, 2018", 2_690_000, "Калининград", 2018, 87_000, "Дизель", 190, "Автомат", "Полный", "Серый", "WBA8E1102JA012345"),
            Car(4, 4, "Комплект зимних шин R17", 38_000, "Гурьевск", 2023, 0, "", 0, "", "", "Чёрный", ""),
            Car(2, 12, "Nissan Qashqai 2.0 CVT, 2019", 1_990_000, "Балтийск", 2019, 72_000, "Бензин", 144, "Вариатор", "Передний", "Оранжевый", "SJNFBAJ11U2012345"),
            Car(3, 11, "Renault Logan 1.6 MT, 2015", 640_000, "Пионерский", 2015, 168_000, "Бензин", 82, "Механика", "Передний", "Серебристый", "X7LLSRB2HBH012345"),
        )
        val now = System.currentTimeMillis()
        cars.forEachIndexed { index, car ->
            val listing = Listing(index + 1L, car.seller, car.cat, car.title, car.price, car.place).apply {
                storeId = users[car.seller]?.storeId ?: 0L
                createdAt = now - index * DAY / 2
                expiresAt = createdAt + 30 * DAY
                description = "${car.title}. ${if (car.km > 0) "Пробег ${car.km} км, " else ""}один владелец, обслуживание у официального дилера. Осмотр в ${car.place}."
                vin = car.vin
                views = 40 - index * 3
                if (car.year > 0 && car.hp > 0) specs += listOf(
                    Triple("year", "Год выпуска", car.year.toString()), Triple("mileage", "Пробег", "%,d км".format(Locale.ROOT, car.km).replace(',', ' ')),
                    Triple("fuel", "Топливо", car.fuel), Triple("power", "Мощность", "${car.hp} л.с."), Triple("gearbox", "Коробка передач", car.box),
                    Triple("drive", "Привод", car.drive), Triple("color", "Цвет автомобиля", car.color),
                ) else specs += Triple("color", "Цвет", car.color)
                latitude = 54.7104 + index * 0.01
                longitude = 20.4522 - index * 0.015
                if (index == 0 || index == 8) vipUntil = now + 5 * DAY
                if (index == 3) highlightUntil = now + 3 * DAY
            }
            repeat(if (index % 3 == 0) 3 else 2) { n ->
                val path = "/uploads/listings/${listing.id}/${n + 1}.png"
                media[path] = Media("image/png", StubImages.png(200, 150, listing.id * 13 + n))
                listing.photos += path
            }
            listings[listing.id] = listing
        }
        listings[12]?.status = "archived"
        favorites(1) += listOf(4L, 2L)
        following[1] = mutableSetOf(2L)
        viewed[1] = mutableMapOf(1L to now - 2 * DAY, 4L to now - DAY, 6L to now - 3_600_000L)
        // Chats of the buyer: with the store about listing 1, with Maria about listing 4.
        val first = Chat(101, 1, 1, 1, 2).also { chats[it.id] = it }
        val second = Chat(102, 4, 0, 1, 3).also { chats[it.id] = it }
        fun say(chat: Chat, from: Long, text: String, ago: Long, read: Boolean) =
            Message(id(), chat.id, from, text, now - ago, 0, emptyList()).also { if (read) it.readAt = now - ago / 2; messages += it }
        say(first, 1, "Здравствуйте! Camry ещё продаётся?", 3 * 3_600_000L, true)
        say(first, 2, "Добрый день! Да, можно посмотреть сегодня до 19:00.", 2 * 3_600_000L, true)
        say(first, 2, "Приезжайте на Московский проспект, 120.", 3_600_000L, false)
        say(second, 1, "Добрый вечер, торг возможен?", 26 * 3_600_000L, true)
        say(second, 3, "Небольшой — при осмотре.", 25 * 3_600_000L, false)
        notify(1, "Новое сообщение", "Балтик Авто: Приезжайте на Московский проспект, 120.", "Балтик Авто", "$SITE/profile.php?section=messages&chat_id=101")
        notify(1, "Цена снижена", "Hyundai Solaris 1.6 MT, 2017 из избранного подешевел.", "SyraRix", "$SITE/listing.php?id=4")
        notify(1, "Добро пожаловать", "Спасибо, что выбрали SyraRix.", "SyraRix", "$SITE/profile.php")
        notices.last().readAt = now - DAY
        reviews += Review(id(), 1, 2, 3, 5, "Быстро оформили, машина как в описании.", "Kia Sportage 2.0 AT, 2020")
        reviews += Review(id(), 1, 2, 4, 4, "Хороший выбор, но долго ждал документы.", "Toyota Camry 2.5 AT, 2019").also { it.reply = "Спасибо! Ускорили оформление." }
        // A report of the buyer's that moderation has decided, open to an appeal.
        cases += SupportCase(id(), 1, "Жалоба на объявление №7", "spam: одно и то же объявление каждый день").also { it.state = "decided"; it.decision = "Нарушений не найдено, объявление остаётся опубликованным." }
        stickerPacks += StickerPack(1, "Дорожные", "Знаки и машинки", 0, listOf(1L to "Привет", 2L to "Еду", 3L to "Спасибо"))
        stickerPacks += StickerPack(2, "Гараж", "Для настоящих автолюбителей", 50, listOf(4L to "Ключ", 5L to "Шина", 6L to "Мотор"))
        ownedPacks[1] = mutableSetOf(1L)
    }
}
