/*
 * Holds per-listing draft save state: the running job, a queued request, the latest payload, the
 * photo references and the change time.
 */
package ru.syrarix.android

import kotlinx.coroutines.Job
import org.json.JSONObject

private class DraftSaveQueue(
    val listingId: Long,
    var draftId: Long,
) {
    var job: Job? = null
    var pending: DraftSaveRequest? = null
    var latest: JSONObject? = null
    var photoRefs: Map<String, String> = emptyMap()
    var changedAt: Long = 0
}
