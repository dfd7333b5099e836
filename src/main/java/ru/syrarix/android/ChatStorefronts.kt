/*
 * Renames business chat peers that show only a placeholder name, using each peer's public store
 * record. resolve picks those peers from a chat list or a single chat payload and fetches
 * identities for ids without a fresh cache entry, at most four requests at a time. It then writes
 * name and avatar into the peer JSON in place. clear() empties the cache and bumps a generation
 * counter that a running resolve checks before writing.
 */
package ru.syrarix.android

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class ChatStorefronts(private val api: NativeApi) {
    private data class Entry(val identity: ChatIdentity?, val validUntil: Long)

    private val entries = LinkedHashMap<Long, Entry>()
    private val requests = Semaphore(4)
    private var generation = 0

    fun clear() {
        entries.clear()
        generation++
    }

    suspend fun resolve(route: String, data: JSONObject): Unit = coroutineScope {
        val start = generation
        // Only chat.list responses are split into rows; any other route is treated as a single
        // row.
        val rows = if (route == "chat.list") rows(data) else listOf(data)
        val peers = rows.mapNotNull { row ->
            val peer = row.optJSONObject("peer") ?: return@mapNotNull null
            val clientName = chatIdentity(peer, row.text("name"), "").name
            val id = peer.optLong("id")
            // Business peers that only carry a generic placeholder name get their storefront looked up
            val ordinaryPeer = row.optLong("listing_id") <= 0L &&
                peer.text("scope") == "business" &&
                id > 0 &&
                clientName in setOf("\u041f\u0440\u043e\u0434\u0430\u0432\u0435\u0446", "\u0421\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a", "\u041a\u043e\u043c\u043f\u0430\u043d\u0438\u044f")
            if (ordinaryPeer) id to peer else null
        }
        val now = SystemClock.elapsedRealtime()
        // Elvis binds tighter than <=, so an id is fetched when it has no entry or its validUntil
        // is at or before now, e.g. 10_000 against now 12_000.
        val pendingIds = peers.map { it.first }.distinct().filter { entries[it]?.validUntil ?: 0L <= now }
        // Identities for this run are kept here, so eviction below cannot drop one before it is applied.
        val resolved = peers.associate { (id, _) -> id to entries[id]?.identity }.toMutableMap()
        val pending = pendingIds.associateWith {
            async {
                requests.withPermit {
                    findPublicIdentity(it)
                }
            }
        }
        pending.forEach { (id, request) ->
            val identity = request.await()
            resolved[id] = identity
            // A clear() in the meantime invalidates this run
            if (generation != start) return@coroutineScope
            // Removing first moves the key to the end of the insertion order, so the eviction
            // below drops the entry written longest ago once the cache exceeds 40.
            entries.remove(id)
            // Misses are retried after 15 s, found stores after 60 s.
            entries[id] = Entry(identity, SystemClock.elapsedRealtime() + if (identity == null) 15_000 else 60_000)
            if (entries.size > 40) entries.remove(entries.keys.first())
        }
        if (generation == start) peers.forEach { (id, peer) ->
            resolved[id]?.let { identity ->
                peer.put("name", identity.name)
                if (identity.avatar.isNotBlank()) peer.put("avatar", identity.avatar)
            }
        }
    }

    /**
     * A failed call, a missing store or a blank name yields null; cancellation is rethrown so the
     * caller's scope still stops.
     */
    private suspend fun findPublicIdentity(id: Long): ChatIdentity? {
        val public = try {
            api.call("native.public", JSONObject().put("section", "business-public").put("id", id), requestTimeoutMs = 2_000)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            return null
        }
        return try {
            val store = public.optJSONObject("store") ?: return null
            val name = store.text("name").takeIf { it.isNotBlank() } ?: return null
            ChatIdentity(name, store.text("logo"))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            null
        }
    }
}
