package ru.syrarix.android

/** A top-level catalog category of the legacy marketplace API. */
data class Category(val id: Long, val name: String)
