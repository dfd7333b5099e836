/*
 * Turns a per-item key function into a lookup by position over the JSON item list.
 */
package ru.syrarix.android

import org.json.JSONObject

private class ItemKeyAt(
  private val key: (Any) -> Any,
  private val items: List<JSONObject>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
