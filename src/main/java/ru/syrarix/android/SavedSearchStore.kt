/*
 * Stores up to five filter presets as one JSON array string in private shared preferences; write
 * trims and commits the list, read rebuilds presets from it and yields an empty list on any parse
 * failure, and clear erases everything.
 */
package ru.syrarix.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Device-only persistence for up to five server filter presets. */
class SavedSearchStore(context: Context) {
  private val prefs =
    context.getSharedPreferences("saved_searches", Context.MODE_PRIVATE)

  /**
   * Reads only the first five entries and skips those that are not objects or have no criteria
   * object.
   */
  fun read(): List<SavedSearch> = runCatching {
    val array = JSONArray(prefs.getString("items", "[]"))
    (0 until minOf(5, array.length()))
      .mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        val criteriaJson = item.optJSONObject("criteria") ?: return@mapNotNull null
        val criteria = cleanSearchCriteria(
          criteriaJson.keys().asSequence().associateWith(criteriaJson::text),
        )
        // Presets whose cleaned criteria are empty are dropped, and distinctBy keeps the first of
        // any with equal criteria.
        if (criteria.isEmpty()) null else SavedSearch(item.text("label").take(100), criteria)
      }.distinctBy { it.criteria }
  }.getOrDefault(emptyList())

  /**
   * Returns only after the list has been committed.
   */
  fun write(items: List<SavedSearch>): Boolean {
    val array = JSONArray(items.take(5).map { item ->
      JSONObject().put("label", item.label.take(100))
        .put("criteria", JSONObject(cleanSearchCriteria(item.criteria)))
    })
    // commit writes synchronously and returns whether storing succeeded.
    return prefs.edit().putString("items", array.toString()).commit()
  }

  /** Clears all saved filter presets. */
  fun clear() {
    prefs.edit().clear().commit()
  }
}
