/*
 * Pairs a display name with an avatar string.
 */
package ru.syrarix.android

data class ChatIdentity(val name: String, val avatar: String)
