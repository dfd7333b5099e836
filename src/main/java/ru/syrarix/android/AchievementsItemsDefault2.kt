/*
 * Maps a list index to the key computed from that list item.
 */
package ru.syrarix.android

private class AchievementsItemsDefault2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws before the key function runs.
     */
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
