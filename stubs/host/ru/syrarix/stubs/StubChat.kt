// Stands in for the app server's chat routes (mobile-api.php / mobile-stickers.php via NativeApi.call):
// chat.list, chat.messages (pages, around, before), chat.new, chat.send, chat.message (edit, delete,
// hide), chat.react, chat.read, chat.action (archive, block, favorite, unread, delete), chat.search,
// chat.listings, chat.listing, counters, and the sticker shop (stickers.catalog / purchase / send).
// chat.send stores a shared site-listing:<id> as that listing's card lines, as the app's server does.
// Attachments arrive through mobile-upload.php (StubMedia) and are served by chat-attachment.php.
package ru.syrarix.stubs

import org.json.JSONObject
import ru.syrarix.android.chatPrice

/**
 * Routes each chat request name to a handler that reads and changes one shared StubData:
 * conversation lists and their filters, the message thread, sending, editing, reactions, read
 * state, per-chat actions, search and the sticker shop. Each user's per-chat state lives in the
 * Chat's sets of user ids (archived, blocked, favorite, markedUnread, deletedFor), and each
 * handler answers with JSON built by rowJson, threadJson or messageJson. Repeat sends with the
 * same request key give back the message already stored instead of adding another. Sticker packs
 * with a price are bought from the user's wallet balance before their stickers can be sent.
 */
internal class StubChat(private val data: StubData) {
    private val editSeconds = 7200L
    private val deleteSeconds = 86_400L
    private val reactions = listOf("👍", "❤️", "😂", "😮", "😢", "🔥")

    // The chat list's filter chips open inbox.<view>; each is the list under that filter.
    fun routes(): Map<String, Route> = listOf("active", "unread", "read", "blocked", "archive", "deleted").associate { "inbox.$it" to ::list } + mapOf(
        "chat.list" to ::list,
        "messenger" to ::list,
        "chat.messages" to ::messages,
        "chat.new" to ::newChat,
        "chat.send" to ::send,
        "chat.message" to ::change,
        "chat.react" to ::react,
        "chat.read" to ::read,
        "chat.action" to ::action,
        "chat.search" to ::search,
        "chat.listings" to ::listingChoices,
        "chat.listing" to { req: Req -> data.listings[req.long("id")]?.let { data.listingRow(it, req.user) } ?: throw Fail(404, "listing_not_found", "Объявление не найдено") },
        "counters" to { req: Req -> val me = req.me(); jo("chats" to myChats(me).sumOf { data.unread(it, me.id) }, "notifications" to data.notices.count { it.userId == me.id && it.readAt == 0L && it.archivedAt == 0L }) },
        "stickers.catalog" to ::stickerCatalog,
        "stickers.purchase" to ::purchasePack,
        "stickers.send" to ::sendSticker,
    )

    private fun myChats(me: User) = data.chats.values.filter { it.has(me.id) && me.id !in it.deletedFor }

    private fun chatOf(req: Req, me: User, key: String = "conversation"): Chat =
        data.chats[req.long(key, req.long("id"))]?.takeIf { it.has(me.id) }
            ?: throw Fail(404, "chat_not_found", "Переписка не найдена")

    private fun peerJson(chat: Chat, me: User): JSONObject {
        val other = data.user(chat.other(me.id))
        val store = data.stores[chat.storeId]?.takeIf { it.ownerId != me.id }
        val lastSeen = data.messages.lastOrNull { it.chatId == chat.id && it.senderId == other?.id }?.createdAt
        return jo(
            "id" to (store?.id ?: other?.id ?: 0L), "user_id" to other?.id, "scope" to (if (store != null) "business" else "private"),
            "name" to (store?.name ?: other?.name.orEmpty()), "avatar" to (store?.let { "$SITE/uploads/business/${it.id}-logo.png" } ?: other?.avatar.orEmpty()),
            "can_favorite" to true, "favorite" to (me.id in chat.favorite), "can_block" to (me.id !in chat.blocked), "can_unblock" to (me.id in chat.blocked),
            "presence_visible" to true, "online" to false, "last_seen" to stamp(lastSeen),
        )
    }

    fun messageJson(message: Message, me: User): JSONObject {
        val reply = data.messages.firstOrNull { it.id == message.replyTo }
        return jo(
            "id" to message.id, "conversation" to message.chatId, "mine" to (message.senderId == me.id), "sender_id" to message.senderId,
            "body" to (if (message.deleted) "" else message.body), "created_at" to stamp(message.createdAt),
            "read" to (message.readAt > 0L), "edited" to message.edited, "deleted" to message.deleted,
            "reactions" to JSONObject().apply {
                if (!message.deleted) message.reactions.filter { it.value.isNotEmpty() }.forEach { (emoji, users) -> put(emoji, jo("count" to users.size, "mine" to (me.id in users))) }
            },
            "reply" to (if (message.deleted || reply == null) null else jo("id" to reply.id, "mine" to (reply.senderId == me.id), "text" to if (reply.deleted) "Сообщение недоступно" else reply.body.ifBlank { "Вложение" })),
            "media" to ja(if (message.deleted) emptyList() else message.media),
        )
    }

    private fun rowJson(chat: Chat, me: User): JSONObject {
        val last = data.chatMessages(chat.id).lastOrNull()
        val listing = data.listings[chat.listingId]
        val unread = data.unread(chat, me.id)
        val peer = peerJson(chat, me)
        return jo(
            "id" to chat.id, "peer" to peer, "name" to peer.optString("name"), "listing_id" to chat.listingId, "store_id" to chat.storeId,
            "listing_title" to listing?.title.orEmpty(), "listing_photo" to listing?.photos?.firstOrNull()?.let(data::photoUrl).orEmpty(),
            "listing_price" to listing?.price?.toString().orEmpty(),
            "last_message" to last?.let { messageJson(it, me) }, "preview" to when { last == null -> ""; last.deleted -> "Сообщение удалено"; last.body.isNotBlank() -> last.body; else -> "Вложение" },
            "updated_at" to stamp(last?.createdAt), "unread" to (unread > 0 || me.id in chat.markedUnread), "unread_count" to unread,
            "archived" to (me.id in chat.archived), "blocked" to (me.id in chat.blocked), "blocked_by_peer" to (chat.other(me.id) in chat.blocked),
            "favorite" to (me.id in chat.favorite), "deleted" to (me.id in chat.deletedFor),
            "actions" to jo("unread" to (unread == 0 && me.id !in chat.markedUnread), "read" to (unread > 0 || me.id in chat.markedUnread), "archive" to (me.id !in chat.archived),
                "unarchive" to (me.id in chat.archived), "block" to (me.id !in chat.blocked), "unblock" to (me.id in chat.blocked), "delete" to true,
                "favorite" to (me.id !in chat.favorite), "unfavorite" to (me.id in chat.favorite)),
        )
    }

    private fun list(req: Req): JSONObject {
        val me = req.me()
        val filter = req.route.substringAfter("inbox.", "").ifEmpty { req.str("filter", req.str("folder", "all")) }
        val query = req.str("q").trim().lowercase()
        // The deleted view lists the chats I deleted; every other view lists only the rest.
        val mine = myChats(me)
        val all = (if (filter == "deleted") data.chats.values.filter { it.has(me.id) && me.id in it.deletedFor } else mine)
            .sortedByDescending { data.chatMessages(it.id).lastOrNull()?.createdAt ?: 0L }
        val rows = all.filter { chat ->
            when (filter) {
                "archived", "archive" -> me.id in chat.archived
                "unread", "read" -> me.id !in chat.archived && (data.unread(chat, me.id) > 0 || me.id in chat.markedUnread) == (filter == "unread")
                "favorite", "favorites" -> me.id in chat.favorite
                "blocked" -> me.id in chat.blocked
                "deleted" -> true
                else -> me.id !in chat.archived
            }
        }.map { rowJson(it, me) }.filter { query.isEmpty() || it.optString("name").lowercase().contains(query) || it.optString("listing_title").lowercase().contains(query) }
        val page = req.int("page", 1).coerceAtLeast(1)
        val (items, pages) = rows.page(page, 20)
        return jo("items" to ja(items), "page" to page, "pages" to pages, "total" to rows.size, "filter" to filter,
            "counts" to jo("all" to mine.count { me.id !in it.archived }, "unread" to mine.count { data.unread(it, me.id) > 0 }, "archived" to mine.count { me.id in it.archived }))
    }

    /** The thread header shared by chat.messages and chat.new. */
    private fun threadJson(chat: Chat?, me: User, listing: Listing?, peer: JSONObject): JSONObject {
        val blocked = chat != null && chat.blockedFor(me.id)
        return jo(
            "conversation" to (chat?.id ?: 0L), "account_id" to me.id, "peer" to peer, "name" to peer.optString("name"),
            "listing_id" to (listing?.id ?: 0L), "listing_title" to listing?.title.orEmpty(),
            "can_send" to !blocked, "reason" to (if (blocked) "Переписка заблокирована" else ""),
            "reply_supported" to true, "voice_enabled" to true, "max_length" to 3000,
            "attachments" to jo("photo" to true, "camera_photo" to true, "camera" to true, "video" to true, "file" to true, "location" to true), "photos_enabled" to true,
            "allowed_reactions" to ja(reactions), "message_actions" to true, "message_hide" to true,
            "message_action_limits" to jo("edit" to editSeconds, "delete" to deleteSeconds), "action_server_time" to System.currentTimeMillis() / 1000,
            "actions" to jo("unread" to true, "archive" to (chat != null && me.id !in chat.archived), "block" to (chat != null && me.id !in chat.blocked)),
            "archived" to (chat != null && me.id in chat.archived), "blocked" to (chat != null && me.id in chat.blocked), "can_archive" to (chat != null),
        )
    }

    private fun messages(req: Req): JSONObject {
        val me = req.me()
        val chat = chatOf(req, me)
        val all = data.chatMessages(chat.id).filter { me.id !in it.hiddenFor }
        val size = 30
        val around = req.long("around")
        val before = req.long("before")
        val page = when {
            around > 0 -> { val at = all.indexOfFirst { it.id == around }.coerceAtLeast(0); all.subList(maxOf(0, at - size / 2), minOf(all.size, at + size / 2)) }
            before > 0 -> all.filter { it.id < before }.takeLast(size)
            else -> all.takeLast(size)
        }
        val firstUnread = all.firstOrNull { it.senderId != me.id && it.readAt == 0L && !it.deleted }
        chat.markedUnread.remove(me.id)
        val result = threadJson(chat, me, data.listings[chat.listingId], peerJson(chat, me))
        return result.put("id", chat.id).put("items", ja(page.map { messageJson(it, me) }))
            .put("more", page.isNotEmpty() && all.first().id < page.first().id)
            .put("unread_marker", firstUnread?.id?.toString().orEmpty())
    }

    /** A conversation about to start (a listing's or a store's): the thread if one exists already. */
    private fun newChat(req: Req): JSONObject {
        val me = req.me()
        val storeId = req.long("store")
        val listing = data.listings[req.long("listing", req.long("id"))]
        val store = data.stores[storeId] ?: listing?.let { data.stores[it.storeId] }
        val sellerId = listing?.sellerId ?: store?.ownerId ?: throw Fail(404, "listing_not_found", "Объявление не найдено")
        if (sellerId == me.id) throw Fail(422, "own_listing", "Это ваше объявление")
        val existing = findChat(me.id, sellerId, listing, store)
        if (existing != null) { req.body.put("conversation", existing.id); return messages(req) }
        val seller = data.user(sellerId)
        val peer = jo("id" to (store?.id ?: sellerId), "user_id" to sellerId, "scope" to (if (store != null) "business" else "private"),
            "name" to (store?.name ?: seller?.name.orEmpty()), "avatar" to seller?.avatar.orEmpty())
        return threadJson(null, me, listing, peer).put("items", ja(emptyList())).put("more", false).put("unread_marker", "")
    }

    /** The chat of two people about a listing, or about a store when there is no listing. */
    private fun findChat(me: Long, seller: Long, listing: Listing?, store: Store?) = data.chats.values.firstOrNull {
        setOf(it.a, it.b) == setOf(me, seller) && if (listing != null) it.listingId == listing.id else it.listingId == 0L && it.storeId == store?.id
    }

    private fun send(req: Req): JSONObject {
        val me = req.me()
        val body = req.str("body").trim()
        if (body.isEmpty()) throw Fail(422, "empty_message", "Напишите сообщение")
        if (body.length > 3000) throw Fail(422, "message_too_long", "Сообщение должно быть не длиннее 3000 символов")
        val text = expandListings(body)
        val key = req.str("request_key")
        data.messages.firstOrNull { key.isNotEmpty() && it.requestKey == key && it.senderId == me.id }?.let {
            return jo("conversation" to it.chatId, "message" to messageJson(it, me))
        }
        val chat = if (req.long("conversation") > 0) chatOf(req, me) else {
            val listing = data.listings[req.long("listing_id")]
            val store = data.stores[req.long("store_id")] ?: listing?.let { data.stores[it.storeId] }
            val sellerId = listing?.sellerId ?: store?.ownerId ?: throw Fail(404, "listing_not_found", "Объявление не найдено")
            if (listing != null && listing.status != "active") throw Fail(410, "listing_closed", "Объявление снято с публикации")
            if (sellerId == me.id) throw Fail(422, "own_listing", "Нельзя написать самому себе")
            findChat(me.id, sellerId, listing, store)
                ?: Chat(data.id(), listing?.id ?: 0L, store?.id ?: 0L, me.id, sellerId).also { data.chats[it.id] = it }
        }
        if (chat.blockedFor(me.id)) throw Fail(403, "chat_blocked", "Переписка заблокирована")
        val replyTo = req.long("reply_to").takeIf { id -> data.messages.any { it.id == id && it.chatId == chat.id } } ?: 0L
        val message = Message(data.id(), chat.id, me.id, text, System.currentTimeMillis(), replyTo, emptyList()).also { it.requestKey = key }
        data.messages += message
        chat.deletedFor.clear(); chat.archived.remove(chat.other(me.id))
        data.listings[chat.listingId]?.let { if (me.id != it.sellerId) it.contacts++ }
        data.notify(chat.other(me.id), "Новое сообщение", "${me.name}: ${text.take(80)}", me.name, "$SITE/profile.php?section=messages&chat_id=${chat.id}")
        return jo("conversation" to chat.id, "message" to messageJson(message, me))
    }

    /** The composer's listing picker inserts site-listing:<id>; it is stored as the card's title, price and link lines. */
    private fun expandListings(body: String) = Regex("site-listing:([0-9]+)").replace(body) { match ->
        val listing = match.groupValues[1].toLongOrNull()?.let(data.listings::get) ?: throw Fail(404, "listing_not_found", "Объявление не найдено")
        "${listing.title}\n${chatPrice(listing.price.takeIf { it > 0 }?.toString().orEmpty())}\nhttps://classifieds.example/listing.php?id=${listing.id}"
    }

    private fun messageOf(req: Req, me: User): Message {
        val chat = chatOf(req, me)
        return data.messages.firstOrNull { it.id == req.long("id", req.long("message")) && it.chatId == chat.id }
            ?: throw Fail(404, "message_not_found", "Сообщение не найдено")
    }

    /** Edit or delete one's own message within its time limit; hide removes someone else's for me. */
    private fun change(req: Req): JSONObject {
        val me = req.me()
        val message = messageOf(req, me)
        val age = (System.currentTimeMillis() - message.createdAt) / 1000
        when (val action = req.str("action")) {
            "edit" -> {
                if (message.senderId != me.id || message.deleted) throw Fail(403, "forbidden", "Можно изменить только своё сообщение")
                if (age > editSeconds) throw Fail(422, "edit_expired", "Сообщение можно изменить в течение 2 часов")
                val body = req.str("body").trim()
                if (body.isEmpty() || body.length > 3000) throw Fail(422, "invalid_message", "Напишите сообщение до 3000 символов")
                if (body != message.body) { message.body = body; message.edited = true }
            }
            "delete" -> {
                if (message.senderId != me.id) throw Fail(403, "forbidden", "Можно удалить только своё сообщение")
                if (age > deleteSeconds) throw Fail(422, "delete_expired", "Сообщение можно удалить в течение суток")
                message.deleted = true; message.body = ""; message.reactions.clear()
            }
            "hide" -> message.hiddenFor += me.id
            else -> throw Fail(422, "unknown_action", "Неизвестное действие «$action»")
        }
        return jo("message" to messageJson(message, me))
    }

    /** Sets my reaction (one per person); an empty emoji takes it back. */
    private fun react(req: Req): JSONObject {
        val me = req.me()
        val message = messageOf(req, me)
        if (message.deleted) throw Fail(410, "message_deleted", "Сообщение удалено")
        val emoji = req.str("emoji", req.str("reaction"))
        if (emoji.isNotEmpty() && emoji !in reactions) throw Fail(422, "invalid_reaction", "Эта реакция недоступна")
        val had = message.reactions[emoji]?.contains(me.id) == true
        message.reactions.values.forEach { it.remove(me.id) }
        if (emoji.isNotEmpty() && !had) message.reactions.getOrPut(emoji) { mutableSetOf() } += me.id
        return jo("message" to messageJson(message, me))
    }

    /** Marks the peer's messages up to [message] (or all) as read. */
    private fun read(req: Req): JSONObject {
        val me = req.me()
        val chat = chatOf(req, me)
        val upTo = req.long("message", Long.MAX_VALUE)
        val now = System.currentTimeMillis()
        data.chatMessages(chat.id).filter { it.senderId != me.id && it.readAt == 0L && it.id <= upTo }.forEach { it.readAt = now }
        chat.markedUnread.remove(me.id)
        return jo("conversation" to chat.id, "unread" to data.unread(chat, me.id))
    }

    private fun action(req: Req): JSONObject {
        val me = req.me()
        val chat = chatOf(req, me)
        val action = req.str("action")
        fun toggle(set: MutableSet<Long>, on: Boolean) { if (on) set += me.id else set -= me.id }
        val desired = if (req.has("desired")) req.bool("desired") else null
        when (action) {
            "archive" -> toggle(chat.archived, desired ?: true)
            "unarchive" -> toggle(chat.archived, false)
            "block" -> toggle(chat.blocked, desired ?: true)
            "unblock" -> toggle(chat.blocked, false)
            "favorite" -> toggle(chat.favorite, desired ?: true)
            "unfavorite" -> toggle(chat.favorite, false)
            "unread" -> if (desired == false) read(req) else toggle(chat.markedUnread, true)
            "read" -> read(req)
            "delete" -> toggle(chat.deletedFor, true)
            else -> throw Fail(422, "unknown_action", "Неизвестное действие «$action»")
        }
        return rowJson(chat, me).put("message", "Готово")
    }

    private fun search(req: Req): JSONObject {
        val me = req.me()
        val chat = chatOf(req, me)
        val query = req.str("q").trim().lowercase()
        if (query.length < 2) throw Fail(422, "query_too_short", "Введите хотя бы 2 символа")
        val found = data.chatMessages(chat.id).filter { !it.deleted && it.body.lowercase().contains(query) }.sortedByDescending { it.id }
        val offset = req.int("offset").coerceAtLeast(0)
        val page = found.drop(offset).take(20)
        return jo("items" to ja(page.map { messageJson(it, me) }), "total" to found.size, "offset" to offset, "more" to (offset + page.size < found.size), "q" to req.str("q"))
    }

    /** Listings that can be shared into the chat: mine and the peer's active ones. */
    private fun listingChoices(req: Req): JSONObject {
        val me = req.me()
        val chat = data.chats[req.long("conversation")]?.takeIf { it.has(me.id) }
        val owners = setOfNotNull(me.id, chat?.other(me.id))
        return jo("items" to ja(data.listings.values.filter { it.sellerId in owners && it.status == "active" }.map { data.listingRow(it, me) }))
    }

    private fun stickerCatalog(req: Req): JSONObject {
        val me = req.me()
        val owned = data.ownedPacks[me.id].orEmpty()
        return jo("enabled" to true, "can_purchase" to true, "adult" to true, "balance" to me.balance,
            "packs" to ja(data.stickerPacks.map { pack ->
                jo("id" to pack.id.toString(), "title" to pack.title, "description" to pack.description, "price" to pack.price,
                    "owned" to (pack.price <= 0 || pack.id in owned), "for_sale" to (pack.price > 0 && pack.id !in owned),
                    "stickers" to ja(pack.stickers.map { (id, title) -> jo("id" to id.toString(), "title" to title, "url" to "$SITE/mobile-sticker-art.php?pack=${pack.id}&sticker=$id", "animated" to false) }))
            }))
    }

    /** Buys a pack from the wallet; too little KD answers insufficient_balance with the balance. */
    private fun purchasePack(req: Req): JSONObject {
        val me = req.me()
        val pack = data.stickerPacks.firstOrNull { it.id == req.long("pack", req.long("id")) } ?: throw Fail(404, "pack_not_found", "Набор не найден")
        val owned = data.ownedPacks.getOrPut(me.id) { mutableSetOf() }
        if (pack.price <= 0 || pack.id in owned) { owned += pack.id; return jo("owned" to true, "balance" to me.balance) }
        if (req.has("price") && req.long("price") != pack.price) throw Fail(409, "price_changed", "Цена набора изменилась: ${pack.price} KD")
        if (me.balance < pack.price) throw Fail(402, "insufficient_balance", "Недостаточно KD: нужно ${pack.price}, на балансе ${me.balance}", jo("balance" to me.balance, "price" to pack.price))
        data.walletOp(me, -pack.price, "sticker_pack", "Набор стикеров «${pack.title}»")
        owned += pack.id
        return jo("owned" to true, "balance" to me.balance, "message" to "Набор «${pack.title}» куплен")
    }

    private fun sendSticker(req: Req): JSONObject {
        val me = req.me()
        val chat = chatOf(req, me)
        if (chat.blockedFor(me.id)) throw Fail(403, "chat_blocked", "Переписка заблокирована")
        val pack = data.stickerPacks.firstOrNull { it.id == req.long("pack") } ?: throw Fail(404, "pack_not_found", "Набор не найден")
        if (pack.price > 0 && pack.id !in data.ownedPacks[me.id].orEmpty()) throw Fail(403, "pack_not_owned", "Сначала купите набор")
        val sticker = pack.stickers.firstOrNull { it.first == req.long("sticker") } ?: throw Fail(404, "sticker_not_found", "Стикер не найден")
        data.messages.firstOrNull { it.requestKey == req.str("key") && req.str("key").isNotEmpty() }?.let { return jo("conversation" to chat.id, "message" to messageJson(it, me)) }
        val id = data.id()
        val path = "/uploads/chat/${chat.id}/sticker-${hex(16)}.webp"
        data.media[path] = Media("image/webp", StubImages.sticker(sticker.first), me.id)
        val media = jo("kind" to "photo", "file" to path, "url" to "$APP/chat-attachment.php?message=$id&file=$path", "name" to "sticker.webp", "bytes" to data.media.getValue(path).bytes.size)
        val message = Message(id, chat.id, me.id, "Стикер Кдвито «${pack.title} · ${sticker.second}»", System.currentTimeMillis(), req.long("reply_to"), listOf(media)).also { it.requestKey = req.str("key") }
        data.messages += message
        return jo("conversation" to chat.id, "message" to messageJson(message, me))
    }
}
