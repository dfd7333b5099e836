/*
 * Maps a list index to that item's content type, which may be null.
 */
package ru.syrarix.android

private class AchievementsItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
