/*
 * An exception that carries a numeric status and a string code along with its message.
 */
package ru.syrarix.android

internal class AccountFailure(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message)
