/*
 * One page of listings with its page number and the last page number.
 */
package ru.syrarix.android

data class Page(val listings: List<Listing>, val number: Int, val last: Int)
