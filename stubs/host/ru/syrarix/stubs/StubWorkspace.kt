// Stands in for the app server's account and workspace routes: the profile (me), notifications and
// notification.manage, device alerts and push.register (mobile-device.php), sessions, avatar.source,
// bug.report, the workspace forms (workspace.form by section), their actions (workspace.action),
// composer drafts (workspace.draft) and the public sections (native.public: stores, reviews,
// documents, search form, map) — for NativeApi.call.
package ru.syrarix.stubs

import org.json.JSONArray
import org.json.JSONObject
import ru.syrarix.android.rows

internal class StubWorkspace(private val data: StubData, private val catalog: StubCatalog, private val money: StubMoney) {

    fun routes(): Map<String, Route> = mapOf(
        "me" to ::me,
        "notifications" to ::notifications,
        "notification.manage" to ::manageNotifications,
        "alerts" to ::alerts,
        "push.register" to { req: Req -> val me = req.me(); data.pushTokens[me.id] = jo("token" to req.str("token"), "signal" to req.str("signal"), "messages" to req.bool("messages"), "notices" to req.bool("notices")); jo("registered" to true) },
        "sessions" to { req: Req -> val me = req.me(); jo("items" to ja(sessionsOf(me, req.token))) },
        "avatar.source" to { req: Req -> val me = req.me(); val saved = me.settings.optJSONObject("avatar"); jo("avatar" to me.avatar, "revision" to (saved?.optInt("revision") ?: 0), "crop" to (saved?.optJSONObject("crop") ?: jo("avatar_zoom" to 1.0, "avatar_x" to 0.5, "avatar_y" to 0.5))) },
        "bug.report" to { req: Req -> if (req.str("description").isBlank()) throw Fail(422, "description_required", "Опишите, что произошло."); val case = SupportCase(data.id(), req.user?.id ?: 0L, "Ошибка в приложении: ${req.str("screen")}", req.str("description")); data.cases += case; jo("ticket_id" to case.id) },
        "workspace.form" to ::form,
        "workspace.action" to ::action,
        "workspace.draft" to ::draft,
        "native.public" to ::public,
    )

    // ---- profile, notifications, device ----

    private fun me(req: Req): JSONObject {
        val me = req.me()
        val own = data.listings.values.filter { it.sellerId == me.id }
        val rated = data.reviews.filter { it.sellerId == me.id }
        val average = rated.map { it.rating }.average().takeIf { !it.isNaN() } ?: 0.0
        val followers = data.following.values.count { me.id in it }
        val following = data.following[me.id].orEmpty().size
        return jo(
            "user" to jo("id" to me.id, "name" to me.name, "email" to me.email, "avatar" to me.avatar, "verified" to me.verified, "phone" to me.phone,
                "followers" to followers, "following" to following, "listings" to own.count { catalog.active(it) }, "since_year" to me.sinceYear, "business" to (me.storeId > 0)),
            "profile_summary" to jo("drafts" to drafts(me).size, "following" to following, "followers" to followers, "active_listings" to own.count { catalog.active(it) },
                "balance" to me.balance.toString(), "vin_credits" to me.vinCredits, "favorites" to data.favorites(me.id).size,
                "rating" to jo("score" to Math.round(average * 10) / 10.0, "average" to Math.round(average * 10) / 10.0, "count" to rated.size, "label" to "${rated.size} ${data.plural(rated.size, "отзыв", "отзыва", "отзывов")}")),
            "balance" to me.balance.toString(),
        )
    }

    private fun noticeState(n: Notice) = when { n.archivedAt > 0 -> "archived"; n.readAt > 0 -> "read"; else -> "unread" }

    private fun notifications(req: Req): JSONObject {
        val me = req.me()
        val mine = data.notices.filter { it.userId == me.id }.sortedByDescending { it.id }
        val filter = req.str("notice_filter", "all")
        val rows = mine.filter { filter == "all" && it.archivedAt == 0L || filter != "all" && noticeState(it) == filter }
        val size = 20
        val page = req.int("page", 1).coerceAtLeast(1)
        val (items, pages) = rows.page(page, size)
        return jo(
            "manage_notifications" to true, "bulk_notifications" to true, "notice_filter" to filter,
            "notice_counts" to jo("total" to mine.count { it.archivedAt == 0L }, "unread" to mine.count { noticeState(it) == "unread" }, "read" to mine.count { noticeState(it) == "read" }, "archived" to mine.count { it.archivedAt > 0 }),
            "items" to ja(items.map { n ->
                jo("id" to n.id, "title" to n.title, "body" to n.body, "sender" to n.sender, "link" to n.link, "url" to n.link, "created_at" to stamp(n.createdAt),
                    "read_at" to (if (n.readAt > 0) stamp(n.readAt) else null), "archived_at" to (if (n.archivedAt > 0) stamp(n.archivedAt) else null))
            }),
            "page" to page, "pages" to pages, "more" to (page * size < rows.size),
        )
    }

    /** archive / restore / delete / read, for one id or (with "_selected") for up to 100 ids; answers the list again. */
    private fun manageNotifications(req: Req): JSONObject {
        val me = req.me()
        val action = req.str("action").removeSuffix("_selected")
        val ids = if (req.str("action").endsWith("_selected")) req.longs("ids") else listOf(req.long("id"))
        if (ids.size > 100) throw Fail(422, "too_many", "Не больше 100 уведомлений за раз")
        val now = System.currentTimeMillis()
        val targets = data.notices.filter { it.userId == me.id && (it.id in ids || action == "read_all") }
        when (action) {
            "archive" -> targets.forEach { it.archivedAt = now; if (it.readAt == 0L) it.readAt = now }
            "restore" -> targets.forEach { it.archivedAt = 0L }
            "delete" -> data.notices.removeAll(targets)
            "read", "read_all" -> targets.forEach { if (it.readAt == 0L) it.readAt = now }
            "unread" -> targets.forEach { it.readAt = 0L }
            else -> throw Fail(422, "unknown_action", "Неизвестное действие «$action»")
        }
        return notifications(req).put("done", ja(targets.map { it.id }))
    }

    /** The newest unread chat message and notification, for the background alert job. */
    private fun alerts(req: Req): JSONObject {
        val me = req.me()
        val chats = data.chats.values.filter { it.has(me.id) }.map { it.id }.toSet()
        val message = data.messages.filter { it.chatId in chats && it.senderId != me.id && it.readAt == 0L && !it.deleted }.maxByOrNull { it.id }
        val notice = data.notices.filter { it.userId == me.id && it.readAt == 0L && it.archivedAt == 0L }.maxByOrNull { it.id }
        return jo("message_id" to (message?.id ?: 0L), "notification_id" to (notice?.id ?: 0L),
            "message" to message?.let { jo("id" to it.id, "conversation" to it.chatId, "body" to it.body.ifBlank { "Вложение" }, "sender" to data.user(it.senderId)?.name.orEmpty()) },
            "notification" to notice?.let { jo("id" to it.id, "title" to it.title, "body" to it.body, "link" to it.link) })
    }

    private fun sessionsOf(me: User, current: String?) = data.sessions.filter { it.value == me.id }.keys.map { token ->
        jo("session_id" to token.substringBefore('.'), "title" to if (token == current) "Это устройство" else "Android", "body" to (if (token == current) "Это устройство" else "Приложение Android"),
            "platform" to "android", "current" to (token == current), "last_seen" to stamp(data.sessionStarted[token]), "signed_in" to stamp(data.sessionStarted[token]))
    }

    // ---- workspace forms ----

    private fun field(key: String, label: String, type: String = "text", value: Any? = "", vararg extra: Pair<String, Any?>) =
        jo("key" to key, "label" to label, "type" to type, "value" to (value ?: "")).apply { extra.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun act(action: String, label: String, data: JSONObject = JSONObject()) = jo("action" to action, "label" to label, "title" to label, "data" to data)
    private fun options(vararg items: String) = ja(items.map { jo("id" to it, "label" to it) })
    private fun page(section: String, title: String, vararg extra: Pair<String, Any?>) =
        jo("section" to section, "title" to title, "subtitle" to "", "lead" to "", "fields" to JSONArray(), "actions" to JSONArray(), "entries" to JSONArray()).apply { extra.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun saved(me: User, key: String): JSONObject = me.settings.optJSONObject(key) ?: JSONObject().also { me.settings.put(key, it) }
    private fun drafts(me: User) = me.settings.keys().asSequence().filter { it.startsWith("draft:") }.toList()

    private fun form(req: Req): JSONObject {
        val me = req.me()
        val section = req.str("section")
        return when (section) {
            "composer" -> composer(req, me)
            "profile" -> page(section, "Личные данные",
                "fields" to ja(listOf(field("name", "Имя", value = me.name), field("address", "Адрес", value = me.address),
                    field("profile_locality", "Населённый пункт по умолчанию", "select", me.locality, "options" to options(*data.localities.toTypedArray())))),
                "actions" to ja(listOf(act("name.begin", "Изменить имя"), act("address.save", "Сохранить адрес"), act("profile.locality.save", "Сохранить населённый пункт"))),
                "user" to jo("name" to me.name, "avatar" to me.avatar, "email" to me.email), "contact" to jo("name" to me.name, "avatar" to me.avatar, "email" to me.email),
                "phone_summary" to phoneSummary(me))
            "phone" -> {
                val pending = saved(me, "phone").optString("pending")
                page(section, "Телефон", "phone_summary" to phoneSummary(me), "lead" to (if (me.phone.isBlank()) "Телефон не указан" else "Телефон подтверждён"),
                    "fields" to ja(if (pending.isEmpty()) listOf(field("phone", "Номер телефона", "phone", me.phone)) else listOf(field("code", "Код из письма", "code"))),
                    "actions" to ja(if (pending.isEmpty()) listOf(act("account.phone.start", "Подтвердить номер")) else listOf(act("account.phone.email-confirm", "Подтвердить"), act("account.phone.email", "Отправить код ещё раз"))))
            }
            "security", "security-password", "security-recovery", "security-codes" -> security(section, me)
            "security-devices" -> page(section, "Устройства и входы", "subtitle" to "Активные сеансы",
                "entries" to ja(listOf(jo("entry_id" to "devices", "session_limit" to 10, "session_count" to data.sessions.count { it.value == me.id },
                    "entries" to ja(sessionsOf(me, req.token)), "fields" to ja(if (me.password != null) listOf(field("current_password", "Текущий пароль", "password")) else emptyList())))),
                "actions" to ja(listOf(act("account.security.revoke", "Выйти"))))
            "settings" -> {
                val keys = listOf("mail_chat_unread" to "Непрочитанные сообщения", "mail_notification" to "Уведомления", "mail_listing_published" to "Объявление опубликовано",
                    "mail_listing_expiring" to "Объявление скоро истечёт", "mail_listing_expired" to "Объявление истекло", "mail_wallet_credit" to "Пополнение кошелька", "mail_wallet_debit" to "Списания")
                val values = saved(me, "mail")
                page(section, "Настройки аккаунта", "entries" to ja(listOf(jo("entry_id" to "email-notifications", "title" to "Письма на почту",
                    "fields" to ja(keys.map { (key, label) -> field(key, label, "switch", values.optBoolean(key, true), "group" to if (key.contains("wallet")) "Кошелёк" else if (key.contains("listing")) "Объявления" else "События") })))),
                    // The switches read the model's form, which the app fills from the page's values.
                    "values" to jo(*keys.map { (key, _) -> key to values.optBoolean(key, true) }.toTypedArray()),
                    "actions" to ja(listOf(act("account.settings.email", "Сохранить"))))
            }
            "publication-settings" -> {
                val values = saved(me, "publication")
                page(section, "Публикация объявлений", "lead" to "Как публиковать новые объявления по умолчанию",
                    "fields" to ja(listOf(field("auto_renew", "Продлевать объявления автоматически", "switch", values.optBoolean("auto_renew")))),
                    "renew_days" to values.optInt("renew_days", 30), "actions" to ja(listOf(act("account.publication.save", "Сохранить"))))
            }
            "consents" -> {
                val values = saved(me, "consents")
                page(section, "Согласия", "entries" to ja(listOf("marketing.email" to "Рассылки на почту", "marketing.push" to "Предложения в уведомлениях", "marketing.partners" to "Предложения партнёров").map { (purpose, title) ->
                    val allowed = values.optBoolean(purpose)
                    jo("title" to title, "body" to (if (allowed) "Показ разрешён" else "Показ запрещён"), "allowed" to allowed,
                        "actions" to ja(listOf(act("account.consent", if (allowed) "Отозвать" else "Разрешить", jo("purpose" to purpose, "desired" to !allowed)))))
                }), "actions" to ja(listOf(act("account.consents.revoke_all", "Отозвать все"))))
            }
            "cases", "support-request", "case-appeal" -> cases(section, req, me)
            "drafts" -> page(section, "Черновики", "entries" to ja(drafts(me).map { key ->
                val values = me.settings.getJSONObject(key); val id = key.substringAfter(':').toLong()
                jo("title" to values.optString("title").ifBlank { "Без названия" }, "subtitle" to values.optString("price").let { if (it.isBlank()) "" else "$it ₽" }, "body" to values.optString("description").take(120),
                    "actions" to ja(listOf(act("open", "Продолжить", jo("route" to "workspace", "section" to "composer", "id" to id)), act("draft.delete", "Удалить", jo("id" to id)))))
            }), "actions" to ja(listOf(act("my_ads", "Мои объявления", jo("route" to "own-listings")))))
            "coupons" -> page(section, "Купоны", "entries" to ja(coupons(me).map { c -> JSONObject(c.toString()).put("subtitle", c.optString("service")).put("actions", ja(if (c.optString("coupon_state") == "available") listOf(act("open", "Применить", jo("route" to "own-listings"))) else emptyList())) }))
            "bookings", "booking" -> page(section, "Бронирования", "entries" to ja(saved(me, "bookings").let { b -> b.keys().asSequence().map { b.getJSONObject(it) }.toList() }),
                "fields" to ja(if (section == "booking") listOf(field("date", "Дата", "date", "", "required" to true), field("time", "Время", "time", "", "required" to true), field("comment", "Комментарий", "textarea")) else emptyList()),
                "actions" to ja(if (section == "booking") listOf(act("booking.create", "Забронировать осмотр", jo("id" to req.long("id")))) else emptyList()))
            "viewed" -> page(section, "Просмотренные", "entries" to ja(data.viewed[me.id].orEmpty().entries.sortedByDescending { it.value }.mapNotNull { (id, at) ->
                val listing = data.listings[id] ?: return@mapNotNull null
                val category = data.categories.firstOrNull { it.first == listing.categoryId }
                jo("title" to listing.title, "viewed_at" to at / 1000, "listing" to data.listingRow(listing, me), "category" to jo("id" to category?.first, "name" to category?.third),
                    "actions" to ja(listOf(act("open", "Открыть", jo("route" to "listing", "id" to id)))))
            }))
            "gifts", "gifts-gender", "gifts-birthday" -> gifts(section, me)
            "achievements" -> achievements(me)
            "fortune" -> page(section, "Колесо удачи", "lead" to "Один бесплатный спин в сутки", "next_spin" to me.nextSpin / 1000,
                "entries" to ja(prizes.map { (id, title) -> jo("prize_id" to id, "title" to title, "guaranteed_remaining" to (if (id == 4L) 5 - me.settings.optInt("spins") % 5 else -1), "guaranteed_count" to 5) }),
                "actions" to ja(if (me.nextSpin <= System.currentTimeMillis()) listOf(act("fortune.spin", "Крутить")) else emptyList()))
            "connections" -> {
                val kind = req.obj("params").optString("kind", req.str("kind", "following"))
                val ids = if (kind == "followers") data.following.filter { me.id in it.value }.keys else data.following[me.id].orEmpty()
                page(section, if (kind == "followers") "Подписчики" else "Подписки", "kind" to kind, "entries" to ja(ids.mapNotNull { data.user(it) }.map { u ->
                    jo("id" to u.id, "title" to u.name, "subtitle" to u.locality, "avatar" to u.avatar,
                        "actions" to ja(listOf(act("open", "Профиль", jo("route" to "seller.profile", "id" to u.id))) + if (kind == "following") listOf(act("seller.unfollow", "Отписаться", jo("id" to u.id))) else emptyList()))
                }))
            }
            "deals" -> page(section, "Сделки", "entries" to ja(data.walletOps.filter { it.userId == me.id && it.listingId > 0 }.map { jo("title" to it.title, "subtitle" to (data.listings[it.listingId]?.title ?: ""), "body" to "${it.amount} KD") }))
            "promote-packages" -> promotePackages(req, me)
            "age" -> page(section, "Подтверждение возраста", "fields" to ja(listOf(field("adult", "Мне исполнилось 18 лет", "checkbox", me.settings.optBoolean("adult")))), "actions" to ja(listOf(act("account.age.confirm", "Подтвердить"))))
            "delete" -> if (!saved(me, "delete").optBoolean("code_sent")) page(section, "Удаление аккаунта", "lead" to "Аккаунт можно восстановить в течение 30 дней.",
                "fields" to ja(listOf(field("understand", "Я понимаю, что объявления будут сняты", "checkbox", false))), "actions" to ja(listOf(act("delete.begin", "Продолжить"))))
            else page(section, "Удаление аккаунта", "lead" to "Введите код из письма, отправленного на ${me.email}.",
                "fields" to ja(listOfNotNull(field("code", "Код из письма", "code"), field("final_confirm", "Удалить аккаунт окончательно", "checkbox", false),
                    me.password?.let { field("current_password", "Текущий пароль", "password", "", "required" to true) })),
                "actions" to ja(listOf(act("delete.confirm", "Удалить аккаунт"))))
            "review" -> {
                val seller = data.user(req.long("id"))?.takeIf { it.id != me.id } ?: throw Fail(404, "seller_not_found", "Продавец не найден")
                page(section, "Отзыв о продавце", "seller" to data.sellerJson(seller.id, me), "fields" to ja(listOf(
                    field("rating", "Оценка", "select", "", "required" to true, "options" to ja((5 downTo 1).map { jo("id" to it.toString(), "label" to "★".repeat(it)) })),
                    field("listing_id", "Объявление", "select", "", "options" to ja(data.listings.values.filter { it.sellerId == seller.id }.map { jo("id" to it.id.toString(), "label" to it.title) })),
                    field("text", "Отзыв", "textarea", "", "required" to true))),
                    "actions" to ja(listOf(act("review.create", "Опубликовать отзыв", jo("id" to seller.id)))))
            }
            "privacy-requests" -> page(section, "Запросы о данных", "entries" to ja(saved(me, "privacy").let { p -> p.keys().asSequence().map { p.getJSONObject(it) }.toList() }),
                "actions" to ja(listOf(act("privacy.export", "Запросить копию данных"), act("privacy.erase", "Запросить удаление данных"))))
            "review-answer" -> {
                val review = data.reviews.firstOrNull { it.id == req.long("id") && it.sellerId == me.id } ?: throw Fail(404, "review_not_found", "Отзыв не найден")
                page(section, "Ответ на отзыв", "review" to catalog.reviewJson(review), "fields" to ja(listOf(field("answer", "Ответ", "textarea", review.reply))), "actions" to ja(listOf(act("review.answer", "Ответить", jo("id" to review.id)))))
            }
            "terms", "advertising" -> document(section)
            else -> throw Fail(404, "unknown_section", "Раздел «$section» недоступен")
        }
    }

    private fun security(section: String, me: User): JSONObject {
        val values = saved(me, "security")
        val mode = values.optString("mode", "email")
        val fields = mutableListOf(field("mode", "Способ подтверждения", "hidden", mode))
        if (values.optBoolean("code_sent")) fields += field("code", "Код из письма", "code")
        if (mode == "password") fields += listOf(field("password", "Новый пароль", "password"), field("confirm", "Повторите пароль", "password"))
        if (me.password != null && mode == "password") fields += field("current_password", "Текущий пароль", "password")
        val actions = mutableListOf(act("account.security.email", if (values.optBoolean("code_sent")) "Отправить код ещё раз" else "Отправить код на почту"),
            act("account.security.password", "Сменить пароль"), act("account.security.recovery", "Получить код восстановления"))
        if (values.optBoolean("code_sent")) actions += act("account.security.verify", "Подтвердить")
        if (values.optBoolean("verified")) actions += act("account.security.update", "Сохранить")
        return page(section, "Безопасность", "description" to "Вход по коду из письма${if (me.password != null) " и паролю" else ""}", "fields" to ja(fields), "actions" to ja(actions),
            "recovery_codes" to me.recoveryCodes.size, "has_password" to (me.password != null))
    }

    /** The cases list (its tabs open it again with their data as params), the support request form and the appeal of one decided case. */
    private fun cases(section: String, req: Req, me: User): JSONObject {
        if (section == "support-request") return page(section, "Обращение в поддержку", "actions" to ja(listOf(act("account.support.submit", "Отправить обращение"))))
        if (section == "case-appeal") {
            val case = decidedCase(me, req.long("id"))
            return page(section, "Обжалование решения", "case_title" to case.subject, "decision_note" to case.decision, "can_attach_photo" to true,
                "actions" to ja(if (case.appealStatus.isEmpty()) listOf(act("account.case.appeal", "Отправить обжалование", jo("id" to case.id))) else emptyList()))
        }
        val archive = req.str("case_filter") == "archive"
        val rows = data.cases.filter { it.userId == me.id && (it.state == "closed") == archive }.sortedByDescending { it.id }
        return page(section, "Обращения", "case_filter" to (if (archive) "archive" else ""), "can_attach_photo" to true,
            "case_tabs" to ja(listOf(jo("label" to "Открытые", "data" to jo("case_filter" to "")), jo("label" to "Архив", "data" to jo("case_filter" to "archive")))),
            "new_support" to act("open", "Новое обращение", jo("section" to "support-request")).put("body", "Напишите в поддержку"),
            "entries" to ja(rows.map { c ->
                jo("title" to c.subject, "case_key" to "case-${c.id}", "subject" to c.subject, "body" to c.body, "source" to "app", "decision" to c.decision, "reopened" to false,
                    "related_kind" to (if (c.subject.startsWith("Жалоба")) "report" else ""), "state" to c.state, "has_photo" to c.appealPhoto.isNotEmpty(),
                    "appeal_status" to c.appealStatus, "appeal_id" to (if (c.appealStatus.isNotEmpty()) c.id else 0L),
                    "actions" to ja(if (c.decision.isNotEmpty() && c.appealStatus.isEmpty()) listOf(act("open", "Обжаловать", jo("section" to "case-appeal", "id" to c.id))) else emptyList()))
            }),
            "case_title" to "Обращения в поддержку", "decision_note" to "", "lead" to "Ответим в течение суток")
    }

    private fun decidedCase(me: User, id: Long) = data.cases.firstOrNull { it.id == id && it.userId == me.id && it.decision.isNotEmpty() } ?: throw Fail(404, "case_not_found", "Обращение не найдено")

    private fun gifts(section: String, me: User): JSONObject {
        val values = saved(me, "gifts")
        val months = listOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")
        return page(section, "Подарки",
            "entries" to ja(listOf(
                // The overview names no date (the e-mail code opens it) and gives the gender's label.
                jo("title" to "День рождения", "body" to if (values.optString("birth_month").isNotEmpty()) "Дата сохранена" else "",
                    "actions" to ja(listOf(act("open", "Указать", jo("section" to "gifts-birthday"))))),
                jo("title" to "Подарки по полу", "body" to mapOf("male" to "Мужской", "female" to "Женский")[values.optString("gift_gender")].orEmpty(), "actions" to ja(listOf(act("open", "Выбрать", jo("section" to "gifts-gender"))))),
            )),
            "fields" to ja(listOf(
                field("birth_day", "День", "select", values.optString("birth_day"), "options" to ja((1..31).map { jo("id" to it.toString(), "label" to it.toString()) })),
                field("birth_month", "Месяц", "select", values.optString("birth_month"), "options" to ja(months.mapIndexed { i, m -> jo("id" to (i + 1).toString(), "label" to m) })),
                field("birth_date_consent", "Согласен получать поздравления", "checkbox", values.optBoolean("birth_date_consent")),
                field("gift_gender", "Подарки для", "select", values.optString("gift_gender"), "options" to ja(listOf(jo("id" to "male", "label" to "Мужчины"), jo("id" to "female", "label" to "Женщины")))),
                field("gift_gender_consent", "Согласен на подбор подарков", "checkbox", values.optBoolean("gift_gender_consent")),
            ) + if (values.optBoolean("code_sent")) listOf(field("code", "Код из письма", "code")) else emptyList()),
            "actions" to ja(listOfNotNull(
                act("account.gifts.birthday.email", "Подтвердить почтой").takeIf { !values.optBoolean("email_confirmed") },
                act("account.gifts.birthday.confirm", "Подтвердить код").takeIf { values.optBoolean("code_sent") },
                act("account.gifts.birthday.save", "Сохранить дату").takeIf { values.optBoolean("email_confirmed") },
                act("account.gifts.gender", "Сохранить"),
            )))
    }

    private fun achievements(me: User): JSONObject {
        val own = data.listings.values.count { it.sellerId == me.id }
        val ops = data.walletOps.count { it.userId == me.id }
        val awards = listOf(
            Triple("first_listing", "Первое объявление", own to 1), Triple("active_seller", "Активный продавец", own to 3),
            Triple("first_chat", "Первая переписка", data.messages.count { it.senderId == me.id } to 1), Triple("wallet", "Первая покупка", ops to 1),
        )
        val featured = me.featuredAwards
        return page("achievements", "Достижения", "showcase_limit" to 3, "awards_enabled" to true, "message" to "",
            "entries" to ja(awards.map { (code, title, progress) ->
                val (current, target) = progress
                val earned = current >= target
                jo("code" to code, "title" to title, "image" to "", "image_scale" to 0.68, "description" to title, "earned" to earned, "earned_label" to (if (earned) "Получено" else ""),
                    "featured" to (0 until featured.length()).any { featured.optString(it) == code }, "progress" to (current.toDouble() / target).coerceAtMost(1.0),
                    "progress_target" to target, "progress_current" to current.coerceAtMost(target), "group_label" to "Профиль", "rarity_percent" to 40, "holder_audience" to "private", "holder_count" to data.users.size)
            }),
            "fields" to ja(listOf(field("featured", "Витрина", "multi", featured, "options" to ja(awards.filter { it.third.first >= it.third.second }.map { jo("id" to it.first, "label" to it.second) })))),
            "actions" to ja(listOf(act("account.achievements.feature", "Сохранить витрину"), act("open", "Сделки", jo("section" to "deals")))))
    }

    private fun phoneSummary(me: User) = jo("verified" to me.phone.isNotBlank(), "masked_number" to (if (me.phone.isBlank()) "" else "+7 *********" + me.phone.last()), "number" to me.phone)

    private fun coupons(me: User): List<JSONObject> = me.settings.rows("coupons")

    private fun promotePackages(req: Req, me: User): JSONObject {
        val listing = catalog.listingOr404(req.long("id"))
        if (listing.sellerId != me.id) throw Fail(403, "forbidden", "Это не ваше объявление")
        val reason = if (!catalog.active(listing)) "Продвигать можно только активное объявление" else ""
        val packages = money.promotionPrices.flatMap { (service, prices) -> prices.map { (days, price) ->
            jo("service" to service, "days" to days, "price" to price, "count" to 1, "interval" to (if (service == "bump") "однократно" else "$days дн."), "reason" to reason,
                "action" to act("promotion.buy", "Оплатить", jo("listing_id" to listing.id, "service" to service, "days" to days, "price" to price)))
        } }
        val coupons = coupons(me).filter { it.optString("coupon_state") == "available" }.map { c ->
            jo("id" to c.optString("id"), "label" to c.optString("title"), "quote" to "c${c.optString("id")}", "prices" to jo(c.optString("service") to jo(c.optInt("days", 1).toString() to 0)))
        }
        return page("promote-packages", "Продвижение", "packages" to ja(packages), "coupons" to ja(coupons), "listing" to data.listingRow(listing, me), "balance" to me.balance)
    }

    /** Terms and advertising pages, drawn by WorkspaceScreen: their text goes in the lead it shows. */
    private fun document(section: String) = page(section, if (section == "advertising") "Реклама на SyraRix" else "Условия использования", "updated_at" to "01.06.2024",
        "lead" to if (section == "advertising") "Продвигайте объявления: поднятие, выделение и VIP." else "Пользуясь сервисом, вы соглашаетесь с правилами размещения объявлений.")

    // ---- composer ----

    private val brands = listOf("Toyota", "Kia", "Volkswagen", "Hyundai", "Lada", "Skoda", "BMW", "Nissan", "Renault", "ГАЗ", "Yamaha")

    private fun assetJson(id: String): JSONObject? {
        val path = if (id.startsWith("/uploads/")) id else data.media.keys.firstOrNull { it.startsWith("/uploads/listings/u$id.") } ?: return null
        return jo("id" to id, "preview" to data.photoUrl(path), "url" to data.photoUrl(path), "path" to path)
    }

    /** The known uploads of the form's "photos" (ids or objects with an id). */
    private fun photoAssets(values: JSONObject): List<JSONObject> =
        values.optJSONArray("photos")?.let { a -> (0 until a.length()).mapNotNull { i -> (a.optJSONObject(i)?.optString("id") ?: a.optString(i)).let(::assetJson) } }.orEmpty()

    private fun composerValues(req: Req, me: User): JSONObject {
        val id = req.long("id")
        val listing = data.listings[id]?.takeIf { it.sellerId == me.id }
        if (id > 0 && listing == null) throw Fail(404, "listing_not_found", "Объявление не найдено")
        val values = me.settings.optJSONObject("draft:$id")?.let { JSONObject(it.toString()) }
            ?: listing?.let { l -> JSONObject(l.form.toString()).put("title", l.title).put("price", l.price.toString()).put("description", l.description).put("location", l.location).put("category_id", l.categoryId.toString()).put("car_vin", l.vin).put("photos", ja(l.photos)) }
            ?: JSONObject().put("location", me.locality)
        req.body.keys().forEach { key -> if (key !in setOf("section", "page", "id", "fill_car_specs")) values.put(key, req.body.get(key)) }
        return values
    }

    private fun composer(req: Req, me: User): JSONObject {
        val values = composerValues(req, me)
        val photos = photoAssets(values)
        val prefill = req.str("fill_car_specs").takeIf { it.isNotBlank() }?.let { key -> decodedVariant(key) }
        fun f(key: String, label: String, type: String = "text", vararg extra: Pair<String, Any?>) =
            field(key, label, type, values.opt(key) ?: "", "stage" to if (key in setOf("description", "location", "address")) 1 else 0, *extra).also { field -> prefill?.optString(key)?.takeIf { it.isNotBlank() }?.let { field.put("catalog_default", it) } }
        val fields = listOf(
            f("category_id", "Категория", "select", "required" to true, "options" to ja(data.categories.map { jo("id" to it.first.toString(), "label" to it.third) }), "reload" to true),
            field("photos", "Фотографии", "photos", ja(photos), "max" to 10, "required" to true, "stage" to 0),
            f("title", "Название", "text", "required" to true, "group" to "title"), f("price", "Цена, ₽", "price", "required" to true),
            f("description", "Описание", "textarea", "required" to true),
            f("location", "Населённый пункт", "select", "required" to true, "options" to options(*data.localities.toTypedArray())), f("address", "Адрес осмотра", "address"),
            f("car_vin", "VIN", "text", "max" to 17), f("car_mark", "Марка", "select", "group" to "vehicle", "options" to ja(brands.map { jo("id" to it, "label" to it) })), f("car_model", "Модель", "text", "group" to "vehicle"),
            f("car_year", "Год выпуска", "number", "group" to "vehicle", "max" to 4), f("car_mileage", "Пробег, км", "number", "group" to "vehicle"), f("car_power", "Мощность, л.с.", "number", "group" to "vehicle"),
            f("car_fuel", "Топливо", "select", "group" to "vehicle", "options" to options("Бензин", "Дизель", "Гибрид", "Электро")),
            f("car_gearbox", "Коробка передач", "select", "group" to "vehicle", "options" to options("Механика", "Автомат", "Робот", "Вариатор")),
            f("car_drive", "Привод", "select", "group" to "vehicle", "options" to options("Передний", "Задний", "Полный")),
            f("car_color", "Цвет автомобиля", "select", "group" to "vehicle", "options" to ja(listOf("Белый" to "#FFFFFF", "Чёрный" to "#111111", "Серый" to "#8A8D91", "Синий" to "#1E4FA8", "Красный" to "#C62828").map { jo("id" to it.first, "label" to it.first, "color_hex" to it.second) })),
        )
        val id = req.long("id")
        return page("composer", if (id > 0) "Редактирование объявления" else "Новое объявление", "fields" to ja(fields), "values" to JSONObject(values.toString()).put("photos", ja(photos)),
            "form" to "f${me.id}-$id", "autosave" to true, "needs_captcha" to false, "publication_blocked" to false,
            "submit" to act("listing.publish", if (id > 0) "Сохранить изменения" else "Опубликовать", jo("id" to id)))
    }

    /** The catalog values of a VIN lookup variant "<vin>-<n>" (see listing.vin). */
    private fun decodedVariant(key: String): JSONObject? {
        val vin = key.substringBeforeLast('-')
        if (!money.validVin(vin)) return null
        val known = data.listings.values.firstOrNull { it.vin == vin }
        val spec = known?.specs?.associate { it.first to it.third }.orEmpty()
        return jo("car_vin" to vin, "car_year" to spec["year"].orEmpty(), "car_fuel" to spec["fuel"].orEmpty(), "car_gearbox" to spec["gearbox"].orEmpty(),
            "car_drive" to spec["drive"].orEmpty(), "car_color" to spec["color"].orEmpty(), "car_power" to spec["power"]?.filter { it.isDigit() }.orEmpty())
    }

    private fun draft(req: Req): JSONObject {
        val me = req.me()
        val id = req.long("id")
        if (id > 0 && data.listings[id]?.sellerId != me.id) throw Fail(404, "listing_not_found", "Объявление не найдено")
        me.settings.put("draft:$id", req.obj("values"))
        return jo("saved" to true, "id" to id, "saved_at" to stamp(System.currentTimeMillis()))
    }

    private fun publish(me: User, id: Long, form: JSONObject): JSONObject {
        val title = form.optString("title").trim()
        val price = form.optString("price").filter { it.isDigit() }.toLongOrNull() ?: 0L
        val category = form.optString("category_id").toLongOrNull()?.takeIf { c -> data.categories.any { it.first == c } } ?: throw Fail(422, "category_required", "Выберите категорию", jo("field" to "category_id"))
        if (title.length < 5) throw Fail(422, "title_required", "Название — не короче 5 символов", jo("field" to "title"))
        if (price <= 0) throw Fail(422, "price_required", "Укажите цену", jo("field" to "price"))
        if (form.optString("description").trim().length < 10) throw Fail(422, "description_required", "Опишите объявление подробнее", jo("field" to "description"))
        val location = form.optString("location").takeIf { it in data.localities } ?: throw Fail(422, "location_required", "Выберите населённый пункт", jo("field" to "location"))
        val photos = photoAssets(form).map { it.optString("path") }
        if (photos.isEmpty()) throw Fail(422, "photos_required", "Добавьте хотя бы одно фото", jo("field" to "photos"))
        val vin = form.optString("car_vin").trim().uppercase()
        if (vin.isNotEmpty() && !money.validVin(vin)) throw Fail(422, "invalid_vin", "VIN должен состоять из 17 латинских букв и цифр (без I, O, Q)", jo("field" to "car_vin"))
        val listing = if (id > 0) data.listings[id]?.takeIf { it.sellerId == me.id } ?: throw Fail(404, "listing_not_found", "Объявление не найдено")
        else Listing(data.id(), me.id, category, title, price, location).also { it.storeId = me.storeId; data.listings[it.id] = it }
        listing.categoryId = category; listing.title = title; listing.price = price; listing.location = location
        listing.description = form.optString("description").trim(); listing.vin = vin
        listing.photos.clear(); listing.photos += photos
        listing.specs.clear()
        listOf("car_year" to "Год выпуска", "car_mileage" to "Пробег", "car_fuel" to "Топливо", "car_power" to "Мощность", "car_gearbox" to "Коробка передач", "car_drive" to "Привод", "car_color" to "Цвет автомобиля")
            .forEach { (key, label) -> form.optString(key).takeIf { it.isNotBlank() }?.let { v -> listing.specs += Triple(key.removePrefix("car_"), label, if (key == "car_mileage") "$v км" else if (key == "car_power") "$v л.с." else v) } }
        form.keys().forEach { key -> if (key.startsWith("car_")) listing.form.put(key, form.get(key)) }
        if (listing.status != "active") { listing.status = "active"; listing.createdAt = System.currentTimeMillis(); listing.expiresAt = listing.createdAt + saved(me, "publication").optInt("renew_days", 30).coerceAtLeast(1) * DAY }
        listing.autoRenew = saved(me, "publication").optBoolean("auto_renew")
        me.settings.remove("draft:$id")
        data.notify(me.id, "Объявление опубликовано", listing.title, link = "$SITE/listing.php?id=${listing.id}")
        return jo("message" to if (id > 0) "Изменения сохранены" else "Объявление опубликовано", "id" to listing.id, "open" to jo("route" to "listing", "id" to listing.id))
    }

    // ---- workspace actions ----

    private val prizes = listOf(1L to "10 KD", 2L to "25 KD", 3L to "Проверка VIN", 4L to "Бесплатное поднятие")

    private fun action(req: Req): JSONObject {
        val me = req.me()
        val action = req.str("action")
        val payload = req.obj("data")
        val form = req.obj("form")
        val id = payload.optLong("id", req.long("id"))
        if (req.str("request_key").isNotEmpty()) me.settings.optJSONObject("done:${req.str("request_key")}")?.let { return it }
        val result: JSONObject = when (action) {
            "listing.archive", "listing.renew", "listing.repost", "listing.auto_renew", "listing.delete" -> {
                val listing = catalog.listingOr404(id)
                if (listing.sellerId != me.id) throw Fail(403, "forbidden", "Это не ваше объявление")
                val now = System.currentTimeMillis()
                when (action) {
                    "listing.archive" -> listing.status = "archived"
                    "listing.renew" -> listing.expiresAt = maxOf(now, listing.expiresAt) + 30 * DAY
                    "listing.repost" -> { listing.status = "active"; listing.createdAt = now; listing.expiresAt = now + 30 * DAY }
                    "listing.auto_renew" -> listing.autoRenew = if (payload.has("desired")) payload.optBoolean("desired") else !listing.autoRenew
                    "listing.delete" -> listing.status = "deleted"
                }
                jo("message" to when (action) { "listing.renew" -> "Объявление продлено на 30 дней"; "listing.repost" -> "Объявление снова опубликовано"; "listing.auto_renew" -> if (listing.autoRenew) "Автопродление включено" else "Автопродление выключено"; else -> "Готово" },
                    "listing" to data.listingRow(listing, me))
            }
            "listing.publish" -> publish(me, id, form)
            "draft.delete" -> { me.settings.remove("draft:$id"); jo("message" to "Черновик удалён") }
            "promotion.buy" -> money.promote(me, catalog.listingOr404(payload.optLong("listing_id", id)), payload.optString("service"), payload.optInt("days"), payload.optString("coupon_id"))
            "favorite" -> { val list = data.favorites(me.id); list.remove(id); if (payload.optBoolean("desired", false)) list.add(0, id); jo("message" to "Избранное обновлено") }
            "seller.unfollow" -> { data.following[me.id]?.remove(id); jo("message" to "Вы отписались") }
            "name.begin", "account.profile.name" -> { val name = form.optString("name").trim(); if (name.length < 2) throw Fail(422, "invalid_name", "Укажите имя"); me.name = name; jo("message" to "Имя изменено") }
            "address.save" -> {
                me.address = form.optString("address").trim()
                saved(me, "address").put("latitude", form.opt("latitude")).put("longitude", form.opt("longitude")).put("precision_mode", form.optString("precision_mode", "exact"))
                jo("message" to "Адрес сохранён")
            }
            "profile.locality.save" -> { me.locality = form.optString("profile_locality").takeIf { it in data.localities } ?: throw Fail(422, "invalid_locality", "Выберите населённый пункт"); jo("message" to "Населённый пункт сохранён") }
            "account.phone.start" -> {
                val phone = form.optString("phone")
                if (!phone.matches(Regex("\\+7[0-9]{10}"))) throw Fail(422, "invalid_phone", "Номер в формате +7XXXXXXXXXX")
                if (data.users.values.any { it.id != me.id && it.phone == phone }) throw Fail(409, "phone_taken", "Этот номер уже привязан к другому аккаунту")
                saved(me, "phone").put("pending", phone); sendCode(me, "phone")
                jo("message" to "Код подтверждения отправлен на ${me.email}")
            }
            "account.phone.email" -> { if (saved(me, "phone").optString("pending").isEmpty()) throw Fail(409, "wrong_step", "Сначала укажите номер"); sendCode(me, "phone"); jo("message" to "Код отправлен ещё раз") }
            "account.phone.email-confirm" -> { checkCode(me, "phone", form); me.phone = saved(me, "phone").optString("pending"); saved(me, "phone").remove("pending"); jo("message" to "Номер подтверждён") }
            "delete.begin" -> { if (!form.optBoolean("understand")) throw Fail(422, "confirm_required", "Подтвердите, что понимаете последствия"); saved(me, "delete").put("code_sent", true); sendCode(me, "delete"); jo("message" to "Код отправлен на ${me.email}") }
            "delete.confirm" -> {
                checkCode(me, "delete", form)
                if (!form.optBoolean("final_confirm")) throw Fail(422, "confirm_required", "Подтвердите удаление")
                checkPassword(me, form)
                me.settings.remove("delete")
                deleteAccount(me)
            }
            "review.create" -> {
                val seller = data.user(id)?.takeIf { it.id != me.id } ?: throw Fail(404, "seller_not_found", "Продавец не найден")
                val rating = form.optString("rating").toIntOrNull() ?: 0; val text = form.optString("text").trim()
                if (rating !in 1..5 || text.length < 10) throw Fail(422, "invalid_review", "Поставьте оценку и напишите отзыв не короче 10 символов")
                data.reviews += Review(data.id(), seller.storeId, seller.id, me.id, rating, text, data.listings[form.optString("listing_id").toLongOrNull() ?: 0L]?.title.orEmpty())
                data.notify(seller.id, "Новый отзыв", "${me.name} оценил вас на $rating из 5.", me.name)
                jo("message" to "Отзыв опубликован", "open" to jo("route" to "seller.profile", "id" to seller.id, "params" to jo("tab" to "reviews")))
            }
            "phone.save" -> { val phone = form.optString("phone").filter { it.isDigit() || it == '+' }; if (phone.length < 11) throw Fail(422, "invalid_phone", "Укажите номер полностью"); me.phone = phone; jo("message" to "Номер сохранён") }
            "account.security.email" -> { saved(me, "security").put("code_sent", true); sendCode(me, "security"); jo("message" to "Код отправлен на ${me.email}") }
            "account.security.verify" -> { checkCode(me, "security", form); saved(me, "security").put("verified", true).put("code_sent", false); jo("message" to "Почта подтверждена") }
            "account.security.password" -> { saved(me, "security").put("mode", "password"); jo("message" to "Задайте новый пароль") }
            "account.security.update" -> {
                if (!saved(me, "security").optBoolean("verified")) throw Fail(403, "verification_required", "Сначала подтвердите почту")
                checkPassword(me, form)
                val password = form.optString("password")
                if (password.length < 12 || password != form.optString("confirm")) throw Fail(422, "invalid_password", "Пароль — не короче 12 символов, повтор должен совпасть")
                me.password = password; saved(me, "security").put("mode", "email").put("verified", false)
                jo("message" to "Пароль сохранён")
            }
            "account.security.recovery" -> {
                val code = "RCVR-" + (1..4).joinToString("-") { (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[java.security.SecureRandom().nextInt(32)] }.joinToString("") }
                me.recoveryCodes += code
                jo("message" to "Код восстановления: $code. Сохраните его.", "code" to code)
            }
            "account.security.revoke" -> {
                checkPassword(me, form)
                val target = req.str("confirm")
                val mine = data.sessions.filter { it.value == me.id }.keys
                val gone = when (target) { "all" -> mine; "others" -> mine.filter { it != req.token }; else -> mine.filter { it.substringBefore('.') == target.substringBefore('\n') } }
                gone.toList().forEach { data.endSession(it) }
                jo("message" to "Завершено сеансов: ${gone.size}")
            }
            "account.settings.email", "preferences.save" -> { val mail = saved(me, "mail"); form.keys().forEach { if (it.startsWith("mail_")) mail.put(it, form.optBoolean(it)) }; jo("message" to "Настройки писем сохранены") }
            "account.publication.save" -> { saved(me, "publication").put("auto_renew", form.optBoolean("auto_renew")).put("renew_days", form.optInt("renew_days", 30)); jo("message" to "Настройки публикации сохранены") }
            "account.consent" -> { saved(me, "consents").put(payload.optString("purpose"), payload.optBoolean("desired")); jo("message" to "Согласие обновлено") }
            "account.consents.revoke_all" -> { me.settings.put("consents", JSONObject()); jo("message" to "Согласия отозваны") }
            "account.support.submit" -> {
                val subject = form.optString("subject").trim(); val body = form.optString("body").trim()
                if (subject.length < 3 || body.length < 10) throw Fail(422, "invalid_case", "Укажите тему и опишите вопрос подробнее")
                val case = SupportCase(data.id(), me.id, subject, body); data.cases += case
                jo("message" to "Обращение №${case.id} отправлено", "open" to jo("route" to "workspace", "section" to "cases"))
            }
            "account.case.appeal" -> {
                val case = decidedCase(me, id)
                val reason = form.optString("body").trim()
                if (reason.codePointCount(0, reason.length) < 10) throw Fail(422, "invalid_appeal", "Опишите основание обжалования подробнее")
                // The photo is an upload of the caller's, named by its asset id.
                val photo = form.optString("photo").takeIf { it.isNotEmpty() }?.let { asset -> data.media.entries.firstOrNull { it.key.startsWith("/uploads/listings/u$asset.") && it.value.ownerId == me.id }?.key ?: throw Fail(422, "photo_not_found", "Фото не найдено") }
                case.appealStatus = "pending"; case.appealReason = reason; case.appealPhoto = photo.orEmpty()
                jo("message" to "Обжалование отправлено", "open" to jo("route" to "workspace", "section" to "cases"))
            }
            "account.gifts.birthday.email" -> { saved(me, "gifts").put("code_sent", true); sendCode(me, "gifts"); jo("message" to "Код отправлен на ${me.email}") }
            "account.gifts.birthday.confirm" -> { checkCode(me, "gifts", form); saved(me, "gifts").put("email_confirmed", true).put("code_sent", false); jo("message" to "Почта подтверждена") }
            "account.gifts.birthday.save" -> {
                if (!form.optBoolean("birth_date_consent")) throw Fail(422, "consent_required", "Подтвердите согласие")
                val day = form.optString("birth_day").toIntOrNull(); val month = form.optString("birth_month").toIntOrNull()
                if (day == null || month == null || month !in 1..12 || day !in 1..31) throw Fail(422, "invalid_date", "Выберите день и месяц")
                saved(me, "gifts").put("birth_day", day.toString()).put("birth_month", month.toString()).put("birth_date_consent", true)
                jo("message" to "Дата сохранена")
            }
            "account.gifts.gender" -> { saved(me, "gifts").put("gift_gender", form.optString("gift_gender")).put("gift_gender_consent", form.optBoolean("gift_gender_consent")); jo("message" to "Сохранено") }
            "account.achievements.feature" -> { me.featuredAwards = form.optJSONArray("featured") ?: JSONArray(); jo("message" to "Витрина сохранена") }
            "account.age.confirm" -> { if (!form.optBoolean("adult")) throw Fail(422, "consent_required", "Подтвердите возраст"); me.settings.put("adult", true); jo("message" to "Возраст подтверждён") }
            "account.delete" -> {
                if (!form.optBoolean("delete_confirm")) throw Fail(422, "confirm_required", "Подтвердите удаление")
                deleteAccount(me)
            }
            "privacy.export", "privacy.erase" -> { val p = data.id(); saved(me, "privacy").put(p.toString(), jo("title" to if (action == "privacy.export") "Копия данных" else "Удаление данных", "body" to "Принят ${stamp(System.currentTimeMillis())}", "state" to "accepted")); jo("message" to "Запрос принят") }
            "review.answer" -> { val review = data.reviews.firstOrNull { it.id == id && it.sellerId == me.id } ?: throw Fail(404, "review_not_found", "Отзыв не найден"); review.reply = form.optString("answer").trim(); jo("message" to "Ответ опубликован") }
            "store.review" -> {
                val store = data.stores[id] ?: throw Fail(404, "store_not_found", "Магазин не найден")
                val rating = form.optInt("rating"); val text = form.optString("text").trim()
                if (rating !in 1..5 || text.length < 10) throw Fail(422, "invalid_review", "Поставьте оценку и напишите отзыв")
                data.reviews += Review(data.id(), store.id, store.ownerId, me.id, rating, text, ""); jo("message" to "Отзыв опубликован")
            }
            "booking.create" -> {
                val date = form.optString("date"); val time = form.optString("time")
                if (date.isBlank() || time.isBlank()) throw Fail(422, "booking_incomplete", "Укажите дату и время осмотра")
                val b = data.id(); saved(me, "bookings").put(b.toString(), jo("title" to (data.listings[id]?.title ?: "Осмотр"), "body" to "$date $time · Ожидает подтверждения", "comment" to form.optString("comment"), "status" to "pending")); jo("message" to "Заявка на осмотр отправлена")
            }
            "connection.unlink" -> { saved(me, "connections").remove(payload.optString("provider")); jo("message" to "Связь отключена") }
            "fortune.spin" -> spin(me)
            else -> throw Fail(422, "unknown_action", "Неизвестное действие «$action»")
        }
        if (req.str("request_key").isNotEmpty()) me.settings.put("done:${req.str("request_key")}", result)
        return result
    }

    private fun sendCode(me: User, purpose: String) {
        saved(me, purpose).put("code", data.sendCode(me.email, purpose))
    }

    private fun checkCode(me: User, purpose: String, form: JSONObject) {
        if (form.optString("code").isEmpty() || form.optString("code") != saved(me, purpose).optString("code")) throw Fail(422, "invalid_code", "Неверный код")
        saved(me, purpose).remove("code")
    }

    /** An account with a password asks for it again (current_password) before grave changes. */
    private fun checkPassword(me: User, form: JSONObject) {
        if (me.password != null && form.optString("current_password") != me.password) throw Fail(422, "invalid_password", "Текущий пароль не подходит")
    }

    /** Marks the account deleted (restorable for 30 days), takes its listings down and ends its sessions. */
    private fun deleteAccount(me: User): JSONObject {
        me.deleted = true; data.listings.values.filter { it.sellerId == me.id }.forEach { it.status = "archived" }
        data.sessions.entries.removeAll { it.value == me.id }
        return jo("message" to "Аккаунт удалён. Его можно восстановить в течение 30 дней.")
    }

    /** One spin a day; every fifth spin gives the free bump for sure. */
    private fun spin(me: User): JSONObject {
        val now = System.currentTimeMillis()
        if (me.nextSpin > now) throw Fail(429, "spin_later", "Следующая попытка — завтра", jo("next_spin" to me.nextSpin / 1000))
        val spins = me.settings.optInt("spins") + 1
        me.settings.put("spins", spins)
        me.nextSpin = now + DAY
        val (prizeId, title) = if (spins % 5 == 0) prizes[3] else prizes[java.security.SecureRandom().nextInt(prizes.size)]
        val result = jo("prize_id" to prizeId, "title" to title, "body" to title)
        when (prizeId) {
            1L, 2L -> { val kd = if (prizeId == 1L) 10L else 25L; data.walletOp(me, kd, "bonus", "Приз колеса удачи", title); result.put("kind", "kd") }
            3L -> { me.vinCredits += 1; data.walletOp(me, 0, "fortune_vin_report", "Приз колеса удачи", title); result.put("kind", "vin_report") }
            else -> {
                val coupons = me.settings.optJSONArray("coupons") ?: JSONArray().also { me.settings.put("coupons", it) }
                coupons.put(jo("id" to data.id().toString(), "title" to title, "service" to "bump", "days" to 1, "coupon_state" to "available", "description" to "Одно бесплатное поднятие объявления"))
                result.put("kind", "free_service").put("service", "bump")
            }
        }
        return jo("message" to "Выпало: $title", "result" to result)
    }

    // ---- public sections ----

    private fun public(req: Req): JSONObject {
        val viewer = req.user
        val section = req.str("section")
        return when (section) {
            "business-directory" -> {
                // The directory's search field ("market") looks in the name and the address; "city" in the address.
                val query = req.str("market").trim().lowercase()
                val city = req.str("city").trim().lowercase()
                val direction = req.str("direction")
                val rows = data.stores.values.filter { (query.isEmpty() || "${it.name} ${it.address}".lowercase().contains(query)) && it.address.lowercase().contains(city) && (direction.isEmpty() || direction in it.directions) }
                val (items, pages) = catalog.page(rows.map { catalog.storeJson(it, viewer) }, req.int("page", 1))
                jo("section" to section, "market" to "Калининградская область", "description" to "Автосалоны и магазины запчастей", "items" to ja(items), "pages" to pages, "total" to rows.size,
                    "fields" to ja(listOf(field("market", "Поиск", value = req.str("market")), field("city", "Город", value = req.str("city")), field("sort", "Порядок", value = req.str("sort")))))
            }
            "business-public" -> {
                val store = data.stores[req.long("id")] ?: throw Fail(404, "store_not_found", "Магазин не найден")
                val listings = data.listings.values.filter { it.storeId == store.id && catalog.active(it) }
                    .filter { req.str("q").isBlank() || it.title.lowercase().contains(req.str("q").lowercase()) }
                    .filter { req.long("category") <= 0 || catalog.inCategory(it, req.long("category")) }
                val (items, pages) = catalog.page(listings.map { data.listingRow(it, viewer) }, req.int("page", 1))
                jo("section" to section, "store" to catalog.storeJson(store, viewer), "awards" to ja(listOf(jo("code" to "verified_dealer", "title" to "Проверенный дилер", "image" to ""))),
                    "items" to ja(items), "pages" to pages, "total" to listings.size, "feedback_total" to data.reviews.count { it.storeId == store.id },
                    "store_chat_token" to "s${store.id}", "store_chat_available" to (viewer?.id != store.ownerId), "updated_at" to data.publicationDate(System.currentTimeMillis()))
            }
            "business-reviews" -> {
                val store = data.stores[req.long("id")] ?: throw Fail(404, "store_not_found", "Магазин не найден")
                val reviews = data.reviews.filter { it.storeId == store.id }.sortedByDescending { it.id }
                val (items, pages) = catalog.page(reviews.map(catalog::reviewJson), req.int("page", 1))
                jo("section" to section, "summary" to jo("average" to (reviews.map { it.rating }.average().takeIf { !it.isNaN() } ?: 0.0), "count" to reviews.size),
                    "items" to ja(items), "pages" to pages, "store" to catalog.storeJson(store, viewer),
                    "actions" to ja(if (viewer != null && viewer.id != store.ownerId) listOf(act("store.review", "Оставить отзыв", jo("id" to store.id))) else emptyList()))
            }
            "document", "privacy" -> {
                val slug = req.str("slug", req.obj("params").optString("slug", section))
                jo("section" to section, "slug" to slug, "title" to if (slug == "privacy") "Политика конфиденциальности" else "Условия использования", "updated_at" to "01.06.2024",
                    "body" to if (slug == "privacy") "Мы храним только данные, нужные для работы объявлений и переписки." else "Пользуясь сервисом, вы соглашаетесь с правилами размещения объявлений.")
            }
            "search" -> page(section, "Поиск", "fields" to ja(listOf(
                field("q", "Что ищете"), field("category", "Категория", "select", req.str("category"), "options" to ja(data.categories.map { jo("id" to it.first.toString(), "label" to it.third) })),
                field("locality", "Населённый пункт", "select", req.str("locality"), "options" to options(*data.localities.toTypedArray())),
                field("price_from", "Цена от", "number", req.str("price_from")), field("price_to", "Цена до", "number", req.str("price_to")),
                field("year_from", "Год от", "number", req.str("year_from")), field("year_to", "Год до", "number", req.str("year_to")),
                field("sort", "Сортировка", "select", req.str("sort", "new"), "options" to ja(listOf("new" to "Сначала новые", "cheap" to "Сначала дешёвые", "expensive" to "Сначала дорогие").map { jo("id" to it.first, "label" to it.second) })),
            )), "total" to catalog.filtered(req).size, "actions" to ja(listOf(act("open", "Показать", jo("route" to "listings"))))).put("values", jo())
            "map" -> jo("section" to section, "items" to ja(catalog.filtered(req).map { jo("id" to it.id, "title" to it.title, "price" to it.price.toString(), "latitude" to it.latitude, "longitude" to it.longitude) }))
            "seller" -> data.user(req.long("id"))?.let { jo("section" to section, "seller" to data.sellerJson(it.id, viewer)) } ?: throw Fail(404, "seller_not_found", "Продавец не найден")
            else -> throw Fail(404, "unknown_section", "Раздел «$section» недоступен")
        }
    }
}
