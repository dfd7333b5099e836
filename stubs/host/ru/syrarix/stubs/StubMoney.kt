// Stands in for the app server's money routes: the wallet (balance and operations with filters),
// wallet top-up (wallet.payments / wallet.payment on mobile-wallet-payments.php) whose payment
// provider is a billing stand-in that answers unpaid unless a test sets StubServer.billingPaid,
// VIN reports (vin.checkout, vin.purchase, vin.create, vin.run, vin.report, vin.library, vin.archive,
// listing.vin), promotion purchases and the fortune wheel. The wallet starts empty and every
// purchase checks the balance.
package ru.syrarix.stubs

import org.json.JSONObject
import ru.syrarix.android.rows

internal class StubMoney(private val data: StubData) {
    private val vinPlans = listOf(1 to 199, 3 to 499, 10 to 1490)
    /** Promotion prices in KD by service and days. */
    val promotionPrices = mapOf("bump" to mapOf(1 to 49, 3 to 129, 7 to 249), "highlight" to mapOf(1 to 79, 3 to 199, 7 to 399), "vip" to mapOf(1 to 149, 3 to 399, 7 to 799))

    fun routes(): Map<String, Route> = mapOf(
        "wallet" to ::wallet,
        "wallet.payments" to ::payments,
        "wallet.payment" to ::payment,
        "vin.checkout" to ::vinCheckout,
        "vin.purchase" to ::vinPurchase,
        "vin.create" to ::vinCreate,
        "vin.run" to ::vinRun,
        "vin.report" to ::vinRun,
        "vin.library" to ::vinLibrary,
        "vin.archive" to ::vinArchive,
        "listing.vin" to ::decodeVin,
    )

    private fun opJson(op: WalletOp): JSONObject {
        val listing = data.listings[op.listingId]
        return jo(
            "id" to op.id, "amount" to op.amount, "kind" to op.kind, "service" to op.service, "title" to op.title, "reason" to op.reason,
            "created_at" to stamp(op.createdAt), "balance_after" to op.balanceAfter, "listing_id" to op.listingId, "listing_title" to listing?.title.orEmpty(),
            "payment" to data.payments[op.paymentId]?.let { jo("id" to it.id, "number" to it.number, "receipt_state" to it.receiptState) },
            "price_full" to (if (op.service.isNotEmpty()) promotionPrices[op.service]?.get(op.days) else null), "price_paid" to -op.amount,
            "coupon_title" to op.couponTitle, "service_starts_at" to (if (op.days > 0) stamp(op.createdAt) else null),
            "service_ends_at" to (if (op.days > 0) stamp(op.createdAt + op.days * DAY) else null),
            "available_listing_id" to (if (listing != null && listing.status == "active") listing.id else 0L),
        )
    }

    private fun wallet(req: Req): JSONObject {
        val me = req.me()
        val mine = data.walletOps.filter { it.userId == me.id }
        val since = System.currentTimeMillis() - req.int("wallet_period", 0).takeIf { it > 0 }.let { (it ?: 36500) * DAY }
        val query = req.str("wallet_q").trim().lowercase()
        val rows = mine.filter { op ->
            (req.str("wallet_flow") != "plus" || op.amount > 0) && (req.str("wallet_flow") != "minus" || op.amount < 0) &&
                op.createdAt >= since && (req.long("listing") <= 0 || op.listingId == req.long("listing")) &&
                (query.isEmpty() || op.title.lowercase().contains(query) || op.reason.lowercase().contains(query))
        }.sortedByDescending { it.id }
        val page = req.int("page", 1).coerceAtLeast(1)
        val (items, pages) = rows.page(page, 20)
        val paid = mine.filter { it.kind == "topup" }.sumOf { it.amount }
        val bonus = mine.filter { it.kind == "bonus" }.sumOf { it.amount }
        return jo(
            "balance" to me.balance, "vin_credits" to me.vinCredits,
            "sources" to jo("paid" to paid.coerceAtMost(me.balance).coerceAtLeast(0), "bonus" to bonus.coerceAtMost(me.balance - paid.coerceAtMost(me.balance)).coerceAtLeast(0),
                "unclassified" to (me.balance - paid.coerceAtMost(me.balance) - bonus.coerceAtMost(me.balance - paid.coerceAtMost(me.balance))).coerceAtLeast(0)),
            "summary" to jo("incoming" to rows.filter { it.amount > 0 }.sumOf { it.amount }, "outgoing" to -rows.filter { it.amount < 0 }.sumOf { it.amount }, "operations" to rows.size),
            "items" to ja(items.map(::opJson)), "page" to page, "pages" to pages,
        )
    }

    private fun orderJson(p: Payment) = jo(
        "id" to p.id.toString(), "number" to p.number, "amount" to p.amount.toString(), "kd" to p.kd, "created_at" to stamp(p.createdAt),
        "state" to p.state, "mode" to p.mode, "receipt_state" to p.receiptState,
        "status" to when (p.state) { "succeeded" -> "Оплачено"; "canceled" -> "Отменено"; "pending" -> "Ожидает оплаты"; else -> "Создан" },
        "receipt_url" to (if (p.receiptState == "issued") "https://yoomoney.ru/receipts/${p.number}" else ""),
        "checkout_url" to (if (p.state in setOf("created", "pending")) "https://yoomoney.ru/checkout/payments/v2/contract?orderId=${p.id}" else ""),
    )

    private fun offer(me: User) = jo("quote" to "q${me.id}-${System.currentTimeMillis() / 600_000}", "mode" to "live", "min" to 100, "max" to 50_000, "rate" to 1)

    private fun payments(req: Req): JSONObject {
        val me = req.me()
        val mine = data.payments.values.filter { it.userId == me.id }.sortedByDescending { it.id }
        val (items, pages) = mine.page(req.int("page", 1), 20)
        val result = jo("scope" to "personal", "enabled" to true, "adult" to true, "offer" to offer(me), "rate" to 1, "balance" to me.balance,
            "items" to ja(items.map(::orderJson)), "pages" to pages)
        data.payments[req.long("order")]?.takeIf { it.userId == me.id }?.let { result.put("order", orderJson(it)) }
        return result
    }

    /** Creates and follows a top-up; the billing stand-in pays it only when billingPaid is set. */
    private fun payment(req: Req): JSONObject {
        val me = req.me()
        val action = req.str("action")
        if (action == "create") {
            data.payments.values.firstOrNull { it.userId == me.id && it.requestKey == req.str("request_key") && it.requestKey.isNotEmpty() }?.let { return jo("order" to orderJson(it)) }
            val amount = req.str("amount").takeIf { it.matches(Regex("[0-9]{1,7}")) }?.toLong() ?: throw Fail(422, "invalid_amount", "Укажите сумму")
            if (amount !in 100..50_000) throw Fail(422, "invalid_amount", "Сумма от 100 до 50 000 ₽")
            if (!req.bool("consent")) throw Fail(422, "consent_required", "Подтвердите согласие с условиями оплаты")
            if (req.str("quote") != offer(me).getString("quote")) throw Fail(409, "quote_expired", "Условия пополнения обновились. Проверьте сумму ещё раз.")
            val p = Payment(data.id(), me.id, 10_000L + data.payments.size + 1, amount, amount).also { it.requestKey = req.str("request_key") }
            data.payments[p.id] = p
            return jo("order" to orderJson(p))
        }
        val p = data.payments[req.long("id", req.long("order"))]?.takeIf { it.userId == me.id } ?: throw Fail(404, "order_not_found", "Платёж не найден")
        when (action) {
            "select", "offer" -> Unit
            "checkout" -> if (p.state == "created") p.state = "pending"
            "refresh" -> if (p.state in setOf("created", "pending") && data.billingPaid) settle(me, p)
            "demo_success" -> if (p.mode == "demo" && p.state in setOf("created", "pending")) p.state = "succeeded"
            "demo_cancel" -> if (p.state in setOf("created", "pending")) p.state = "canceled"
            else -> throw Fail(422, "unknown_action", "Неизвестное действие «$action»")
        }
        return jo("order" to orderJson(p), "balance" to me.balance)
    }

    private fun settle(me: User, p: Payment) {
        p.state = "succeeded"; p.receiptState = "issued"
        data.walletOp(me, p.kd, "topup", "Пополнение кошелька", "Оплата №${p.number}").paymentId = p.id
        data.notify(me.id, "Кошелёк пополнен", "Зачислено ${p.kd} KD.", link = "$SITE/wallet.php")
    }

    private fun vinCheckout(req: Req): JSONObject {
        val me = req.user
        val listing = data.listings[req.long("id")]
        val vin = (listing?.vin ?: req.str("vin")).uppercase()
        val reports = data.vinReports.values.filter { it.userId == me?.id && it.vin == vin && vin.isNotEmpty() }
        return jo(
            "available" to (listing == null || listing.vin.isNotBlank()), "signed_in" to (me != null), "can_use" to ((me?.vinCredits ?: 0) > 0),
            "retention_days" to 30, "credits" to (me?.vinCredits ?: 0), "balance" to (me?.balance ?: 0L),
            "plans" to ja(vinPlans.map { (count, price) -> jo("count" to count, "price" to price) }),
            "listing" to listing?.let { jo("id" to it.id, "title" to it.title, "vin" to it.vin, "photo" to it.photos.firstOrNull()?.let(data::photoUrl).orEmpty()) },
            "vin" to vin, "vin_masked" to (if (vin.length == 17) vin.take(11) + "******" else vin), "reports" to ja(reports.map(::reportRow)),
            "coverage" to ja(listOf("Регистрационные действия" to "Владельцы и сроки владения", "ДТП" to "Аварии по данным ГИБДД", "Ограничения и залоги" to "Запреты и залоги",
                "Пробег" to "Показания из сервисов и объявлений", "Розыск" to "Угон и розыск").map { jo("title" to it.first, "body" to it.second) }),
        )
    }

    private fun vinPurchase(req: Req): JSONObject {
        val me = req.me()
        val count = req.int("count")
        val price = vinPlans.firstOrNull { it.first == count }?.second ?: throw Fail(422, "invalid_plan", "Такого пакета нет")
        if (req.int("price") != price) throw Fail(409, "price_changed", "Цена пакета изменилась: $price KD", jo("price" to price))
        val key = "vin.purchase:${req.str("key")}"
        if (me.settings.optBoolean(key)) return jo("credits" to me.vinCredits, "balance" to me.balance)
        if (me.balance < price) throw Fail(402, "insufficient_balance", "Недостаточно KD: нужно $price, на балансе ${me.balance}", jo("balance" to me.balance))
        data.walletOp(me, -price.toLong(), "vin_package", "Пакет проверок VIN: $count", listing = req.long("id"))
        me.vinCredits += count
        me.settings.put(key, true)
        return jo("credits" to me.vinCredits, "balance" to me.balance)
    }

    private fun vinCreate(req: Req): JSONObject {
        val me = req.me()
        if (!req.bool("consent")) throw Fail(422, "consent_required", "Подтвердите согласие на проверку")
        data.vinReports.values.firstOrNull { it.userId == me.id && me.settings.optString("vin.create:${req.str("key")}") == it.id }?.let { return jo("id" to it.id, "report" to reportRow(it)) }
        val listing = data.listings[req.long("id")]
        val vin = (listing?.vin ?: req.str("vin")).trim().uppercase()
        if (!validVin(vin)) throw Fail(422, "invalid_vin", "VIN должен состоять из 17 латинских букв и цифр (без I, O, Q)")
        if (me.vinCredits <= 0) throw Fail(402, "no_credits", "Нет доступных проверок. Купите пакет.", jo("credits" to 0, "balance" to me.balance))
        me.vinCredits -= 1
        val report = VinReport("r${hex(8)}", me.id, listing?.id ?: 0L, vin).also { it.title = listing?.title ?: decode(vin).optString("title") }
        data.vinReports[report.id] = report
        me.settings.put("vin.create:${req.str("key")}", report.id)
        return jo("id" to report.id, "report" to reportRow(report), "credits" to me.vinCredits)
    }

    private fun reportOf(req: Req): VinReport {
        val me = req.me()
        return data.vinReports[req.str("report", req.str("id"))]?.takeIf { it.userId == me.id } ?: throw Fail(404, "report_not_found", "Отчёт не найден")
    }

    private fun reportRow(r: VinReport) = jo("id" to r.id, "vin" to r.vin, "title" to r.title, "listing_id" to r.listingId, "created_at" to stamp(r.createdAt),
        "archived" to r.archived, "expires_at" to stamp(r.createdAt + 30 * DAY), "status" to "ready")

    /** The report body, made from what the store knows about the car (the listing's data, when there is one). */
    private fun vinRun(req: Req): JSONObject {
        val r = reportOf(req)
        val listing = data.listings[r.listingId] ?: data.listings.values.firstOrNull { it.vin == r.vin }
        val spec = listing?.specs?.associate { it.first to it.third }.orEmpty()
        val decoded = decode(r.vin)
        val report = jo(
            "vin" to r.vin, "title" to r.title, "brand" to decoded.optString("brand"), "year" to (spec["year"] ?: decoded.optString("year")),
            "mileage" to spec["mileage"].orEmpty(), "color" to spec["color"].orEmpty(), "power" to spec["power"].orEmpty(),
            "owners" to (1 + (r.vin.sumOf { it.code } % 3)), "accidents" to 0, "restrictions" to 0, "wanted" to false, "pledge" to false,
            "checks" to ja(listOf("Регистрационные действия" to "ok", "ДТП" to "ok", "Ограничения" to "ok", "Залоги" to "ok", "Розыск" to "ok").map { jo("title" to it.first, "status" to it.second) }),
        )
        return reportRow(r).put("report", report).put("methods", jo("registry" to true, "insurance" to true, "customs" to true)).put("photo", listing?.photos?.firstOrNull()?.let(data::photoUrl).orEmpty())
    }

    private fun vinLibrary(req: Req): JSONObject {
        val me = req.me()
        val filter = req.str("library_filter", "saved")
        val query = req.str("q", req.str("search")).trim().lowercase()
        val rows = data.vinReports.values.filter { it.userId == me.id && it.archived == (filter == "archived") }
            .filter { query.isEmpty() || it.vin.lowercase().contains(query) || it.title.lowercase().contains(query) }.sortedByDescending { it.createdAt }
        val (items, pages) = rows.page(req.int("page", 1), 20)
        return jo("items" to ja(items.map(::reportRow)), "pages" to pages, "library_filter" to filter,
            "credits" to me.vinCredits, "balance" to me.balance, "counts" to jo("saved" to data.vinReports.values.count { it.userId == me.id && !it.archived }, "archived" to data.vinReports.values.count { it.userId == me.id && it.archived }))
    }

    private fun vinArchive(req: Req): JSONObject {
        val r = reportOf(req)
        r.archived = req.bool("archive")
        return reportRow(r)
    }

    fun validVin(vin: String) = Regex("[A-HJ-NPR-Z0-9]{17}").matches(vin)

    private fun decode(vin: String): JSONObject {
        val brand = mapOf("JTN" to "Toyota", "U5Y" to "Kia", "WVG" to "Volkswagen", "Z94" to "Hyundai", "XTA" to "Lada", "TMB" to "Skoda",
            "X96" to "ГАЗ", "JYA" to "Yamaha", "WBA" to "BMW", "SJN" to "Nissan", "X7L" to "Renault")[vin.take(3)] ?: ""
        val code = "ABCDEFGHJKLMNPRSTVWXY123456789"
        val year = vin.getOrNull(9)?.let { c -> code.indexOf(c).takeIf { it >= 0 }?.let { 2010 + it } }
        return jo("brand" to brand, "year" to year, "title" to listOf(brand, year?.toString().orEmpty()).filter { it.isNotBlank() }.joinToString(", "))
    }

    /** Composer VIN lookup: variants made from the VIN's maker and year, with the listing's own data when it is known. */
    private fun decodeVin(req: Req): JSONObject {
        req.me()
        val vin = req.str("vin").trim().uppercase()
        if (!validVin(vin)) throw Fail(422, "invalid_vin", "VIN должен состоять из 17 латинских букв и цифр (без I, O, Q)")
        val decoded = decode(vin)
        val known = data.listings.values.firstOrNull { it.vin == vin }
        val spec = known?.specs?.associate { it.first to it.third }.orEmpty()
        if (decoded.optString("brand").isEmpty() && known == null) return jo("vin" to vin, "variants" to ja(emptyList()), "test" to false)
        val model = known?.title?.substringBefore(',')?.substringAfter(' ')?.substringBefore(' ').orEmpty()
        val year = spec["year"] ?: decoded.opt("year")?.toString().orEmpty()
        val bodies = if (known != null) listOf(if (known.categoryId == 12L) "Кроссовер" else "Седан") else listOf("Седан", "Кроссовер")
        val variants = bodies.mapIndexed { i, body ->
            val power = spec["power"]?.filter { it.isDigit() } ?: ""
            jo("id" to "$vin-$i", "title" to listOf(decoded.optString("brand"), model, year, body).filter { it.isNotBlank() }.joinToString(" "),
                "brand" to decoded.optString("brand"), "model" to model, "year" to year, "body_name" to body, "power" to power, "prefill" to "$vin-$i",
                "values" to jo("car_mark" to decoded.optString("brand"), "car_model" to model, "car_year" to year, "car_body" to body, "car_power" to power, "car_vin" to vin))
        }
        return jo("vin" to vin, "variants" to ja(variants), "test" to false)
    }

    /** Buys a promotion for an own listing from the wallet (optionally with a coupon). */
    fun promote(me: User, listing: Listing, service: String, days: Int, couponId: String): JSONObject {
        val full = promotionPrices[service]?.get(days) ?: throw Fail(422, "invalid_package", "Такого пакета нет")
        if (listing.sellerId != me.id) throw Fail(403, "forbidden", "Это не ваше объявление")
        if (listing.status != "active") throw Fail(422, "listing_inactive", "Продвигать можно только активное объявление")
        val coupon = me.settings.rows("coupons").firstOrNull { it.optString("id") == couponId && it.optString("coupon_state") == "available" }
        val price = if (coupon != null && coupon.optString("service") == service) 0L else full.toLong()
        if (me.balance < price) throw Fail(402, "insufficient_balance", "Недостаточно KD: нужно $price, на балансе ${me.balance}", jo("balance" to me.balance))
        val now = System.currentTimeMillis()
        when (service) {
            "bump" -> listing.bumpedAt = now
            "highlight" -> listing.highlightUntil = maxOf(now, listing.highlightUntil) + days * DAY
            "vip" -> listing.vipUntil = maxOf(now, listing.vipUntil) + days * DAY
        }
        coupon?.put("coupon_state", "used")
        val title = mapOf("bump" to "Поднятие", "highlight" to "Выделение", "vip" to "VIP")[service] + " на $days дн."
        data.walletOp(me, -price, if (coupon != null) "promotion_coupon" else "promotion_$service", title, listing.title).apply {
            listingId = listing.id; this.service = service; this.days = days; couponTitle = coupon?.optString("title").orEmpty()
        }
        return jo("message" to "Услуга «$title» подключена", "balance" to me.balance)
    }

    private fun StubData.walletOp(user: User, amount: Long, kind: String, title: String, listing: Long): WalletOp =
        walletOp(user, amount, kind, title).also { it.listingId = listing }
}
