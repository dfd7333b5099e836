package ru.syrarix.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

private suspend fun NativeModel.reload(
    revision: Int,
    target: Destination,
    background: Boolean,
    pullToRefresh: Boolean,
    recordView: Boolean,
    append: Boolean,
    preserveFormDirty: Boolean,
    previousForm: JSONObject,
    requestedPage: Int,
) {
    try {
        coroutineScope {
            reloadContent(
                target, recordView, append, preserveFormDirty, previousForm, revision, requestedPage,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is never shown as a load error.
        throw error
    } catch (error: Exception) {
        // A reload superseded by a newer revision leaves state untouched.
        if (revision == sequence) {
            // 401 clears non-public targets; 403/404/410 clear listings, chats and background
            // reloads.
            val shouldClearOnFailure = error is NativeFailure && (
                error.status == 401 && !target.public ||
                    error.status in setOf(403, 404, 410) &&
                    (target.route == "listing" || target.isChat || background)
                )
            if (shouldClearOnFailure) {
                catalogCache -= target
                scrollPositions -= target
                content = JSONObject()
                contentReceivedAt = 0L
            }
            // Background failures stay silent unless pulled, cleared, or only a listing preview is
            // shown.
            if (
                !background || pullToRefresh || shouldClearOnFailure ||
                content.optBoolean("_listing_preview")
            ) {
                this.error = error.message ?: "Не удалось загрузить раздел"
            }
            if (error is NativeFailure && error.status == 401) sessionExpired = true
        }
    } finally {
        // Only the latest reload resets the loading flags.
        if (revision == sequence) {
            loading = false
            pullRefreshing = false
        }
    }
}
