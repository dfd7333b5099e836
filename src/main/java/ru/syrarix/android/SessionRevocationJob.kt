/*
 * Sends pending logout requests: schedule registers a persisted job needing any network, and
 * onStartJob revokes each pending item on the main dispatcher, asking for a retry when a call
 * fails or items remain.
 */
package ru.syrarix.android

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Background job that sends pending logout requests. */
class SessionRevocationJob : JobService() {
  private var active: Job? = null

  override fun onStartJob(params: JobParameters): Boolean {
    val vault = AccountVault(application)
    active = CoroutineScope(Dispatchers.Main).launch {
      try {
        val api = AccountApi()
        // An item is finished only after its revoke call returns, so a failure stops the loop and
        // leaves it pending.
        for (revocation in vault.pendingRevocations()) {
          api.revoke(revocation)
          vault.finishRevocation(revocation)
        }
        jobFinished(params, vault.pendingRevocations().isNotEmpty())
      } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so a stopped job skips jobFinished.
        throw cancelled
      } catch (error: Exception) {
        // Leave the revocation pending and let Android retry with backoff.
        jobFinished(params, true)
      }
    }
    // True means work continues in the coroutine until jobFinished is called.
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean { active?.cancel(); return true }
  override fun onDestroy() { active?.cancel(); super.onDestroy() }

  companion object {
    private const val JOB_ID = 12_763
    fun schedule(context: Context) {
      val scheduler = context.getSystemService(JobScheduler::class.java)
      val component = ComponentName(context, SessionRevocationJob::class.java)
      // The fixed job ID makes a later schedule call replace the pending job; backoff starts at 30
      // seconds and grows exponentially.
      scheduler!!.schedule(JobInfo.Builder(JOB_ID, component)
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
        .setPersisted(true)
        .build())
    }
  }
}
