/*
 * Adapts a per-item content-type function into a lookup by position, reading the JSON item at that
 * index.
 */
package ru.syrarix.android

import org.json.JSONObject

private class ItemContentTypeAt(
  private val contentType: (Any) -> Any?,
  private val items: List<JSONObject>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
