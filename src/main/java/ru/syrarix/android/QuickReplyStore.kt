/*
 * Persists each account's quick replies as a JSON array string in shared preferences, under one
 * key per account id. read parses that string back and drops malformed entries, returning an empty
 * list if parsing throws. write replaces the whole stored list.
 */
package ru.syrarix.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class QuickReplyStore(context: Context, accountId: Long) {
    private val preferences = context.getSharedPreferences("chat_quick_replies", Context.MODE_PRIVATE)
    private val accountKey = "account_$accountId"

    fun read(): List<QuickReply> = runCatching {
        val array = JSONArray(preferences.getString(accountKey, "[]"))
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.text("id")
            val text = item.text("text").trim()
            // Entries with a blank id or blank trimmed text are skipped, and for duplicate ids
            // only the first is kept.
            if (id.isBlank() || text.isBlank()) null else QuickReply(item.text("title").trim(), text, id)
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    fun write(replies: List<QuickReply>): Boolean = runCatching {
        preferences.edit().apply {
            // An empty list removes the key, so a later read falls back to "[]".
            if (replies.isEmpty()) remove(accountKey) else putString(accountKey, JSONArray().apply {
                replies.forEach { put(JSONObject().put("id", it.id).put("title", it.title).put("text", it.text)) }
            }.toString())
        }.commit()
    }.getOrDefault(false)
}
