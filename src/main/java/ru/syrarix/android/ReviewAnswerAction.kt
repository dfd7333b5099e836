/*
 * Click handler opening the workspace review-answer destination for this review's id; optLong
 * gives 0 when id is missing.
 */
package ru.syrarix.android

import org.json.JSONObject

internal class ReviewAnswerAction(
    private val model: NativeModel,
    private val entry: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.navigate(Destination("workspace", "review-answer", entry.optLong("id")))
    }
}
