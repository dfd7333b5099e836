/*
 * Two internal lookup kinds, Search and Location.
 */
package ru.syrarix.android

internal enum class AddressLookup { Search, Location }
