/*
 * Immutable value with a Long id and three text fields; price is kept as text, not a number.
 */
package ru.syrarix.android

data class SharedChatListing(val id: Long, val title: String, val price: String, val caption: String)
