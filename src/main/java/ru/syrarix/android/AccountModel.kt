/*
 * Runs an account sign-in flow as a view model whose Compose state fields hold the step, mode,
 * profile, messages and busy flag that a UI reads. Most actions go through perform, which refuses
 * to start while another is busy and turns failures into the error text. A token read from the
 * vault shows the profile at once; otherwise the API is prepared and acceptLogin moves the flow
 * from the e-mail step to code, password, restore or profile. Logout and expireSession cancel the
 * running job, and clearSession wipes the token, saved searches, vault entry and flow state. The
 * generation counter makes a cancelled job's late outcome leave that state alone.
 */
package ru.syrarix.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountModel(app: Application) : AndroidViewModel(app) {
    private var activeOperation: Job? = null
    /**
     * Guards open so the vault is read and the first request is made only once per view model.
     */
    private var opened = false
    // Bumped on cancellation so that a finished stale operation leaves the state alone.
    private var operationGeneration = 0L
    /**
     * True once api.prepare has run since the last api.reset; begin prepares lazily when it is
     * false.
     */
    private var prepared = false
    private val api = AccountApi()
    internal val vault = AccountVault(app)
    private var token by mutableStateOf<String?>(null)
    internal fun credential(): String? = token
    var step by mutableStateOf(AccountStep.Email); private set
    var mode by mutableStateOf(AccountMode.Login); private set
    var registration by mutableStateOf<RegistrationForm?>(null); private set
    var sentTo by mutableStateOf(""); private set
    var restoreDeadline by mutableStateOf(""); private set
    var profile by mutableStateOf<AccountProfile?>(null); private set
    var busy by mutableStateOf(false); internal set
    /**
     * Grows on every clearSession, so observers can react to a reset even when the other fields
     * already hold their empty values.
     */
    var sessionResetCounter by mutableStateOf(0); private set
    var error by mutableStateOf(""); internal set
    var statusMessage by mutableStateOf(""); private set
    var retrySecondsLeft by mutableStateOf(0); private set
    private var retryTimer: Job? = null

    fun open() {
        if (opened) return
        opened = true
        perform {
            val saved = withContext(Dispatchers.IO) { vault.read() }
            token = saved
            if (saved != null) {
                profile = api.profile(saved)
                step = AccountStep.Profile
            } else {
                api.prepare()
                prepared = true
            }
        }
    }

    fun begin(email: String) = perform {
        // With a token present, begin only refreshes and shows the profile, and no code is
        // requested.
        token?.let { profile = api.profile(it); step = AccountStep.Profile; return@perform }
        if (!prepared) { api.prepare(); prepared = true }
        api.begin(email.trim())
        sentTo = email.trim()
        step = AccountStep.Code
        startRetryTimer()
    }

    /** Sends a new code to the address of the current attempt; from the password step this returns to the code. */
    fun retry() = begin(sentTo)

    /** Ends the session if there is one and starts the sign-in over; switchAccount prepares the form at once. */
    fun signOut(switchAccount: Boolean = false) {
        logout()
        // Restarts when a switch is asked or the flow is past the e-mail step; at the e-mail step
        // without a switch, nothing more is done.
        if (switchAccount || step != AccountStep.Email) restart()
    }

    /** Back to the root of the flow: the profile while signed in, the e-mail form otherwise. */
    fun goAccountRoot() {
        if (token == null && step != AccountStep.Email) restart()
    }

    private fun startRetryTimer() {
        retryTimer?.cancel()
        retryTimer = viewModelScope.launch {
            retrySecondsLeft = 60
            // Counts from 60 down to 0, once a second; starting again cancels the previous
            // countdown so only one ticks.
            while (retrySecondsLeft > 0) { delay(1_000); retrySecondsLeft -= 1 }
        }
    }

    fun retryProfile() = perform {
        val current = token ?: return@perform
        profile = api.profile(current)
        step = AccountStep.Profile
    }

    fun selectMode(next: AccountMode) {
        if (busy || token != null || mode == next) return
        mode = next
        restart()
    }

    fun loadRegistration() = perform {
        // Clears the old form first, so a failed fetch leaves it null rather than stale.
        registration = null
        registration = api.prepareRegistration()
    }

    fun register(
        email: String,
        name: String,
        answer: String,
        adult: Boolean,
        termsAccepted: Boolean,
    ) = perform {
        val form = registration ?: return@perform
        // Unchecked boxes end the action without any error; busy is still reset by perform.
        if (!adult || !termsAccepted) return@perform
        try {
            api.register(email, name, form, answer)
        } catch (failure: AccountFailure) {
            // A 401 is rethrown as is so perform clears the session; other failures fetch a fresh
            // form (null if that fetch fails, cancellation still passing through) and then
            // rethrow, so the original message is shown.
            if (failure.status == 401) throw failure
            registration = null
            registration = try {
                api.prepareRegistration()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            throw failure
        }
        sentTo = email.trim()
        registration = null
        step = AccountStep.Code
        startRetryTimer()
    }

    fun confirm(value: String) = perform {
        // Only the code step sends the value as a code; any other step sends it as a password.
        val response = if (step == AccountStep.Code) api.code(value) else api.password(value)
        acceptLogin(response)
    }

    fun restore() = perform { acceptLogin(api.restore()) }

    fun showPasswordRecovery(show: Boolean) {
        if (busy) return
        error = ""
        step = if (show) AccountStep.RecoverPassword else AccountStep.Password
    }

    fun recoverPassword(
        code: String,
        password: String,
        confirm: String,
    ) = perform {
        val response = api.recoverPassword(code.trim(), password, confirm)
        clearSession()
        api.prepare()
        prepared = true
        // Set after clearSession, which empties statusMessage, so the server's message stays
        // visible on the fresh e-mail step.
        statusMessage = response.getString("message")
    }

    internal fun showSessionMessage(message: String) {
        statusMessage = message
    }

    private suspend fun acceptLogin(obj: JSONObject) {
        when (obj.getString("step")) {
            "done" -> {
                val issued = obj.getString("token")
                // A token not matching validToken throws here, before anything is saved, so
                // perform shows the generic error.
                check(validToken.matches(issued))
                val userProfile = obj.getJSONObject("user").toProfile()
                // A failed save is ignored: the session works in memory but is not kept, while
                // cancellation still propagates.
                runCatching { withContext(Dispatchers.IO) { vault.save(issued) } }
                    .onFailure { if (it is CancellationException) throw it }
                token = issued
                profile = userProfile
                api.reset(); prepared = false; step = AccountStep.Profile
            }
            "password" -> step = AccountStep.Password
            "restore" -> { restoreDeadline = obj.getString("deadline"); step = AccountStep.Restore }
            else -> throw IllegalStateException("Unexpected auth step")
        }
    }

    fun restart() = perform {
        if (token != null) return@perform
        step = AccountStep.Email; sentTo = ""; restoreDeadline = ""; api.reset(); prepared = false
        registration = null
        if (mode == AccountMode.Register) registration = api.prepareRegistration()
        else { api.prepare(); prepared = true }
    }

    fun logout() {
        val current = token ?: return
        // Built from the token before clearSession so that vault.clear receives it along with the
        // cleared session.
        val revocation = SessionRevocation.forToken(current)
        cancelAccountOperation()
        clearSession(revocation)
        SessionRevocationJob.schedule(getApplication())
        viewModelScope.launch {
            try {
                // Uses a new AccountApi because clearSession has just reset the model's own
                // instance; any failure other than cancellation is ignored here.
                AccountApi().logout(current)
                vault.finishRevocation(revocation)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    internal fun expireSession() {
        cancelAccountOperation()
        clearSession()
    }

    private fun cancelAccountOperation() {
        // Bumped before cancelling so the cancelled job's late catch and finally blocks see a
        // different generation and touch nothing.
        operationGeneration += 1
        activeOperation?.cancel()
        busy = false
    }

    private fun clearSession(revocation: SessionRevocation? = null) {
        sessionResetCounter += 1
        SavedSearchStore(getApplication()).clear()
        vault.clear(revocation)
        token = null; profile = null; AppMediaCache.activate(null); DeviceAlerts.clear(getApplication())
        error = ""; statusMessage = ""; step = AccountStep.Email; mode = AccountMode.Login; sentTo = ""; restoreDeadline = ""; registration = null
        api.reset(); prepared = false
    }

    private fun perform(action: suspend () -> Unit) {
        // Calls made while busy are dropped, not queued.
        if (busy) return
        busy = true; error = ""; statusMessage = ""
        val generation = operationGeneration
        activeOperation = viewModelScope.launch {
            try { action() }
            catch (e: CancellationException) { throw e }
            catch (failure: AccountFailure) {
                // Example: a job starts at generation 3 and logout bumps it to 4; the job's later
                // failure sees 4 ≠ 3 and leaves error and busy as logout set them.
                if (operationGeneration == generation) {
                    // A 401 from any action ends the session before the message is shown.
                    if (failure.status == 401) clearSession()
                    error = failure.message ?: ""
                }
            }
            catch (e: Exception) {
                if (operationGeneration == generation) {
                    error = "Не удалось завершить действие. Попробуйте ещё раз."
                }
            }
            finally { if (operationGeneration == generation) busy = false }
        }
    }
}
