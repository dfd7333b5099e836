/*
 * Maps a list index to the content type of that list item.
 */
package ru.syrarix.android

private class StickerContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
