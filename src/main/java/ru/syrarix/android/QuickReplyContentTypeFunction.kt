/*
 * Maps a list index to its item's content type via the given lambda.
 */
package ru.syrarix.android

public class QuickReplyContentTypeFunction(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
