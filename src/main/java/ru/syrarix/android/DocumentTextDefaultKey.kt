package ru.syrarix.android

// Default content type of a document text item: none.
object DocumentTextDefaultContentType : (Any?) -> Any? {
  /**
   * Returns null for every item, so all items share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
