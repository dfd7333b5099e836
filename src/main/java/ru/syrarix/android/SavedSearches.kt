/*
 * Cleans saved-search criteria into a bounded, key-sorted map. It also turns a JSON search into a
 * request with a nested attribute filter, summarizes criteria as one label, and shows a bottom
 * sheet of saved searches. searchRequest sends every input through cleanSearchCriteria before
 * building its output.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Keeps only known, well-formed criteria; drops everything if the total payload is too large.
internal fun cleanSearchCriteria(input: Map<String, String>): Map<String, String> {
  val allowedPlain = setOf("q", "category", "category_id", "min", "max", "sort")
  val carPattern = Regex("car_(mark|model|generation|configuration|modification|body_type|fuel|transmission|drive|year_(from|to)|mileage_(from|to)|engine_volume_(from|to)|power_(from|to))")
  val attributePattern = Regex("(attr|amin|amax):[1-9][0-9]{0,8}")
  // Entries are checked in the map's iteration order, so the 60-entry cap keeps whichever valid
  // entries come first.
  val cleaned = input.entries
    .filter { (key, _) -> key in allowedPlain || key.matches(carPattern) || key.matches(attributePattern) }
    .filter { (_, value) -> value.length <= 1000 && value.isNotBlank() }
    .take(60)
    .associate { (key, value) -> key to value.trim() }
    .toMutableMap()

  if ((cleaned["q"]?.length ?: 0) > 100) cleaned.remove("q")
  if (cleaned["sort"] != null && cleaned["sort"] !in setOf("new", "cheap", "expensive")) cleaned.remove("sort")
  listOf("category", "category_id").forEach { key ->
    if (key in cleaned && cleaned[key]?.toLongOrNull()?.let { it >= 0 } != true) cleaned.remove(key)
  }
  listOf("min", "max").plus(cleaned.keys.filter { it.startsWith("amin:") || it.startsWith("amax:") }).forEach { key ->
    val value = cleaned[key]
    // Accepts "10", "10.5" or "10,5"; rejects "1e3", "-5" or ".5".
    if (value != null && !value.matches(Regex("[0-9]+([.,][0-9]+)?"))) cleaned.remove(key)
  }
  // category_id moves to category only when category is absent, e.g. {category_id:"12"} becomes
  // {category:"12"}, while an existing category wins.
  cleaned.remove("category_id")?.let { cleaned.putIfAbsent("category", it) }
  // A category of "0" and a sort of "new" are removed here, so they never appear in the output.
  if (cleaned["category"] == "0") cleaned.remove("category")
  if (cleaned["sort"] == "new") cleaned.remove("sort")

  // Sorting gives callers a stable key order, independent of the input order.
  val sorted = cleaned.toSortedMap()
  val payloadSize = sorted.entries.sumOf { it.key.length + it.value.length }
  return if (payloadSize > 8000) emptyMap() else sorted
}

internal fun searchRequest(input: JSONObject): JSONObject {
  val clean = cleanSearchCriteria(input.keys().asSequence().associateWith { key -> input.text(key) })
  val request = JSONObject()
  val attributes = JSONObject()
  clean.forEach { (key, value) ->
    val storedValue: Any = if (key.startsWith("attr:") && value.startsWith("[")) {
      // A malformed array becomes an empty array instead of throwing.
      runCatching { JSONArray(value) }.getOrDefault(JSONArray())
    } else value
    request.put(key, storedValue)
    when {
      // attr:7 is stored both at the top level and as "7" inside attributes.
      key.startsWith("attr:") -> attributes.put(key.substringAfter(':'), storedValue)
      key.startsWith("amin:") || key.startsWith("amax:") -> {
        val id = key.substringAfter(':')
        val range = attributes.optJSONObject(id) ?: JSONObject()
        // Bounds for one id merge into a single object, e.g. amin:5=10 and amax:5=20 give
        // {"5":{"min":"10","max":"20"}}, with values kept as strings.
        range.put(if (key.startsWith("amin:")) "min" else "max", value)
        attributes.put(id, range)
      }
    }
  }
  // attributes_json is added only when at least one attribute key survived, and it is sent as a
  // serialized string.
  if (attributes.length() > 0) request.put("attributes_json", attributes.toString())
  return request
}

internal fun searchSummary(criteria: Map<String, String>, categories: Map<String, String>): String = listOfNotNull(
  criteria["category"]?.let { categories[it] ?: "Выбрана категория" },
  criteria["min"]?.let { "От $it ₽" },
  criteria["max"]?.let { "До $it ₽" },
  criteria["sort"]?.let { if (it == "cheap") "Сначала дешевле" else "Сначала дороже" },
  criteria.keys.count { it.startsWith("car_") || it.contains(':') }.takeIf { it > 0 }?.let { "Дополнительные условия: $it" },
).joinToString(" · ").ifBlank { "Поиск по названию" }

@Composable fun SavedSearchSheet(model: NativeModel, currentSearchLabel: String? = null, onClose: () -> Unit) {
  val categories = model.categories.associate { it.text("id") to it.text("name") }
  AppBottomSheet(onClose) {
    LazyColumn(
      contentPadding = PaddingValues(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item { SheetHeader() }
      // The save button appears only when a current search label is given; it saves and then
      // closes the sheet.
      currentSearchLabel?.let { label -> item { Button(onClick = { model.saveSearch(label); onClose() }) { SaveButtonContent() } } }
      if (model.savedSearches.isEmpty()) item { EmptySavedSearches(currentSearchLabel, onClose, model) }
      val savedSearches = model.savedSearches
      // Each row is keyed by its criteria serialized as JSON.
      items(savedSearches.size, key = { index -> JSONObject(savedSearches[index].criteria).toString() }) { index ->
        SavedSearchItem(savedSearches, index, categories, onClose, model)
      }
      item { SheetFooter() }
    }
  }
}

@Composable
private fun SheetHeader() {
  Text("Сохранённые поиски", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RowScope.SaveButtonContent() {
  Text("Сохранить текущий поиск")
}

@Composable
private fun EmptySavedSearches(currentSearchLabel: String?, onClose: () -> Unit, model: NativeModel) {
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text("Сохранённых поисков пока нет", style = MaterialTheme.typography.titleMedium)
    // Without a current search there is nothing to save here, so the catalog is offered instead.
    if (currentSearchLabel == null) TextButton({ onClose(); model.navigate(Destination("listings")) }) { Text("Открыть каталог") }
  }
}

/**
 * One saved search; a tap closes the sheet and opens the catalog with its criteria.
 */
@Composable
private fun SavedSearchItem(savedSearches: List<SavedSearch>, index: Int, categories: Map<String, String>, onClose: () -> Unit, model: NativeModel) {
  val search = savedSearches[index]
  Column(
    Modifier.fillMaxWidth().clickable {
      onClose()
      model.navigate(Destination("listings", params = searchRequest(JSONObject(search.criteria)).toString()))
    }.padding(vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    Text(search.label.ifBlank { searchSummary(search.criteria, categories) }, style = MaterialTheme.typography.titleSmall)
    ProfileCaption(searchSummary(search.criteria, categories))
  }
}

@Composable
private fun SheetFooter() {
  ProfileCaption("На устройстве хранится до пяти поисков.")
}
