/*
 * Maps a list index to the content type of that item.
 */
package ru.syrarix.android

class DocumentTextItemContentTypeConverter(
  val contentType: (Any?) -> Any?,
  val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
