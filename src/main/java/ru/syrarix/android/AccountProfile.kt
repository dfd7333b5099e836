/*
 * Immutable profile values built from JSON by toProfile. When verified is absent it defaults to
 * false.
 */
package ru.syrarix.android

data class AccountProfile(
    val name: String,
    val email: String,
    val verified: Boolean,
)
