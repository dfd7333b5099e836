/*
 * Declares five kinds of reaction artwork as a plain enum with no extra data.
 */
package ru.syrarix.android

enum class ReactionArt { Clap, Cry, Laugh, Surprise, Fire }
