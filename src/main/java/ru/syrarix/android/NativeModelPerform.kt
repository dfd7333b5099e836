/*
 * Runs block and rethrows cancellation. Other failures set error, and also sessionExpired on a 401
 * NativeFailure, unless the token has changed. working is cleared only while the token matches.
 */
package ru.syrarix.android

import java.util.concurrent.CancellationException

internal suspend fun NativeModel.perform(credential: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        if (token != credential) return
        error = exception.message ?: "Не удалось выполнить действие. Попробуйте ещё раз."
        if (exception is NativeFailure && exception.status == 401) sessionExpired = true
    } finally {
        if (token == credential) working = false
    }
}
