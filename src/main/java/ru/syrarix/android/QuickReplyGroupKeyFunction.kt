package ru.syrarix.android

/**
 * Returns the key of items[index]; an index outside items throws.
 */
internal class QuickReplyGroupKeyFunction(
  private val key: (QuickReplyGroup) -> Any,
  private val items: List<QuickReplyGroup>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
