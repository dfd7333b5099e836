/*
 * Wraps an item content-type function so callers pass a list index instead.
 */
package ru.syrarix.android

class ItemContentTypeOfSecond(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
