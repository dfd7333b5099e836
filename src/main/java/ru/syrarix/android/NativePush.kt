/*
 * Keeps the device's RuStore push token in private preferences and registers it with the backend
 * for the signed-in account. A new token goes through saveToken, which stores it and calls
 * syncRegistration; that method only asks DeviceAlerts to schedule a sync when the stored
 * registration is missing, older than a day or out of date. register takes a Mutex so only one
 * registration runs at a time, and it re-checks the account under the object's monitor, which
 * clear also holds, before and after the network call.
 */
package ru.syrarix.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Network
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.rustore.sdk.pushclient.RuStorePushClient

object NativePush {
    // RuStore push project id; push registration is disabled when it is empty.
    private const val RUSTORE_PROJECT_ID = "YOUR_RUSTORE_PROJECT_ID"

    private fun store(context: Context) = context.getSharedPreferences("device_push", Context.MODE_PRIVATE)
    private val registrationLock = Mutex()

    fun refresh(context: Context) {
        if (RUSTORE_PROJECT_ID.isEmpty()) return
        RuStorePushClient.getToken().addOnSuccessListener { saveToken(context, it) }
    }

    fun saveToken(context: Context, token: String) {
        if (RUSTORE_PROJECT_ID.isEmpty() || token.isBlank()) return
        store(context).edit().putString("token", token).apply()
        syncRegistration(context)
    }

    /**
     * Returns (messages, notices); both are false unless the master switch and
     * DeviceAlerts.enabled are on.
     */
    private fun delivery(context: Context): Pair<Boolean, Boolean> {
        val preferences = DeviceAlerts.preferences(context)
        val enabled = preferences.all && DeviceAlerts.enabled(context)
        return (enabled && preferences.messages) to (enabled && preferences.accountEvents)
    }

    private fun registrationKey(context: Context, wireToken: String, session: String): String {
        val (messages, notices) = delivery(context)
        // Any change to the session, either flag or the token gives a new key, e.g.
        // "s1:true:false:tok", which forces re-registration.
        return "$session:$messages:$notices:$wireToken"
    }

    fun syncRegistration(context: Context) {
        val state = store(context)
        val wireToken = state.getString("token", null) ?: return
        val accountVault = AccountVault(context.applicationContext as Application)
        val compactAccount = accountVault.read() ?: return
        // The session is the account text before the first '.', or the whole text if there is
        // none.
        val session = compactAccount.substringBefore('.')
        val displayedAt = state.getLong("registered_at", 0)
        // A negative elapsed time, such as after the clock moves back, also counts as expired, as
        // does the default of 0.
        val expired = System.currentTimeMillis() - displayedAt !in 0 until TimeUnit.DAYS.toMillis(1)
        if (expired || state.getString("registered", null) != registrationKey(context, wireToken, session)) {
            DeviceAlerts.scheduleSync(context)
        }
    }

    suspend fun register(context: Context, network: Network?) = registrationLock.withLock {
        val state = store(context)
        val wireToken = state.getString("token", null) ?: return@withLock
        val accountVault = AccountVault(context.applicationContext as Application)
        val compactAccount = accountVault.read() ?: return@withLock
        val session = compactAccount.substringBefore('.')
        val key = registrationKey(context, wireToken, session)
        val displayedAt = state.getLong("registered_at", 0)
        if (
            System.currentTimeMillis() - displayedAt in 0 until TimeUnit.DAYS.toMillis(1) &&
            state.getString("registered", null) == key
        ) return@withLock
        // The stored signal is reused only for the same session; a new session gets a fresh one
        // from requestKey.
        val signal = if (state.getString("session", null) == session) {
            state.getString("signal", null)
        } else null
        val nextSignal = signal ?: requestKey()
        val alerts = delivery(context)
        // The account is read again because it may have changed while requestKey suspended;
        // sharing the monitor with clear stops a clear from landing between this check and the
        // write.
        val recorded = synchronized(this) {
            if (accountVault.read() != compactAccount) return@synchronized false
            state.edit().putString("session", session).putString("signal", nextSignal).apply()
            true
        }
        if (!recorded) return@withLock
        val params = JSONObject()
            .put("token", wireToken)
            .put("signal", nextSignal)
            .put("messages", alerts.first)
            .put("notices", alerts.second)
        try {
            NativeApi().call("push.register", null, params, compactAccount, network, 6000)
            // The registration is marked done only if no clear or account switch happened during
            // the call.
            synchronized(this) {
                if (
                    state.getString("session", null) == session &&
                    accountVault.read() == compactAccount
                ) {
                    state.edit().putString("registered", key).putLong("registered_at", System.currentTimeMillis()).apply()
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failed registrations are ignored; the stored state stays unregistered.
        }
    }

    /**
     * Accepts only a non-null signal that matches both the stored session and signal, so nothing
     * is accepted after clear.
     */
    fun accepts(context: Context, session: String, signal: String?): Boolean {
        val state = store(context)
        return signal != null &&
            state.getString("session", null) == session &&
            state.getString("signal", null) == signal
    }

    /**
     * The token is kept, so a later syncRegistration can register again.
     */
    @Synchronized
    fun clear(context: Context) {
        val state = store(context)
        state.edit().remove("session").remove("signal").remove("registered").remove("registered_at").apply()
    }
}
