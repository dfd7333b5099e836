package ru.syrarix.android

// Default content type: no item has one.
public object EmptyContentTypeFunction : (Any?) -> Nothing? {
  /**
   * Always null, for null and non-null items alike.
   */
  override fun invoke(item: Any?): Nothing? = null
}
