/*
 * Content-type function that returns null for every item, whatever it holds.
 */
package ru.syrarix.android

object DefaultContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
