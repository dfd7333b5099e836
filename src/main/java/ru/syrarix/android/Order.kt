/*
 * Sort orders for listings, each pairing a short key with a Russian label.
 */
package ru.syrarix.android

enum class Order(
    val key: String,
    val label: String,
) {
    Recent(key = "new", label = "Сначала свежие"),
    Cheap(key = "cheap", label = "Сначала дешевле"),
    Expensive(key = "expensive", label = "Сначала дороже"),
}
