/*
 * Maps a list index to the key computed for that item.
 */
package ru.syrarix.android

class DocumentTextItemKeyConverter(
  val key: (Any?) -> Any,
  val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
