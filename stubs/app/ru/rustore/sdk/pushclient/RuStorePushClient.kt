// Stands in for RuStore's push client (ru.rustore.sdk.pushclient.RuStorePushClient), which no
// registry serves: only the members NativePush calls. getToken hands a token of this install to
// the success listener, so NativePush saves it and registers it with the server (push.register).
package ru.rustore.sdk.pushclient

import java.util.UUID

object RuStorePushClient {
    private val token = "rustore-" + UUID.randomUUID().toString().replace("-", "")

    fun getToken(): Task<String> = Task(token)
}

/** A finished task: listeners added to it run at once with its result. */
class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        listener(result)
        return this
    }
}
