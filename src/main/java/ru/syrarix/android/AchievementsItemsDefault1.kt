/*
 * Function that ignores its argument and always returns null.
 */
package ru.syrarix.android

private object AchievementsItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
