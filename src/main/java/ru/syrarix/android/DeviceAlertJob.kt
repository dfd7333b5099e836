/*
 * Syncs device alerts in a main-thread coroutine when the job starts, then registers push and
 * reports whether to retry. Each coroutine is kept by job id in active, so stop and destroy can
 * cancel it.
 */
package ru.syrarix.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeviceAlertJob : JobService() {
    private val active = mutableMapOf<Int, Job>()
    override fun onStartJob(params: JobParameters): Boolean {
        // JobParameters exposes a network only from API 28, so older devices pass null.
        val network = if (Build.VERSION.SDK_INT >= 28) params.network else null
        active[params.jobId] = CoroutineScope(Dispatchers.Main).launch {
            // Retry only on server-side errors, rate limiting or unexpected failures
            val retry = try {
                DeviceAlerts.sync(applicationContext, network)
                false
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a stopped job neither registers push nor calls
                // jobFinished.
                throw e
            } catch (failure: NativeFailure) {
                // For example, status 503 or 429 retries, but 404 does not.
                failure.status >= 500 || failure.status == 429
            } catch (_: Exception) {
                true
            }
            NativePush.register(applicationContext, network)
            active.remove(params.jobId)
            jobFinished(params, retry)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks the system to reschedule.
        active.remove(params.jobId)?.cancel()
        return true
    }

    override fun onDestroy() {
        active.values.forEach(Job::cancel)
        active.clear()
        super.onDestroy()
    }
}
