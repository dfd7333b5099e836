/*
 * Shows the submit action's "label" field as button text, read through the text helper on every
 * composition.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class SubmitButtonLabel(
    private val submitAction: JSONObject,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text(submitAction, "label"))
    }

}
