/*
 * Looks up the group at an index and returns its content type from the lambda.
 */
package ru.syrarix.android

internal class QuickReplyGroupContentTypeFunction(
  private val contentType: (QuickReplyGroup) -> Any?,
  private val items: List<QuickReplyGroup>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
