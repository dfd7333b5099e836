/*
 * A key function that ignores its item and returns null for every input.
 */
package ru.syrarix.android

private object NullItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
