package ru.syrarix.android

/**
 * Where an address comes from: a typed search or the device location.
 */
private enum class AddressLookup { Search, Location }
