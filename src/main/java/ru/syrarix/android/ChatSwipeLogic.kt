/*
 * Picks where a released chat row settles: 35% of a side or a fast fling opens it, and deleted
 * rows never open left.
 */
package ru.syrarix.android

fun chatSwipeTarget(
    offset: Float,
    velocity: Float,
    right: Float,
    left: Float,
    deleted: Boolean
) = when {
    offset > right * .35f || (offset > 0 && velocity > 650f) -> right
    !deleted && (offset < -left * .35f || (offset < 0 && velocity < -650f)) -> -left
    else -> 0f
}
