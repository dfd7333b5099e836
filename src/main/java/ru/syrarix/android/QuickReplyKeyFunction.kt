/*
 * Maps a list index to the key the lambda gives that item.
 */
package ru.syrarix.android

public class QuickReplyKeyFunction(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
