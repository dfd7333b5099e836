/*
 * Wraps an item key function so callers look items up by index.
 */
package ru.syrarix.android

class ItemKeyOfSecond(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
