/*
 * Shows the "total" value as the badge text. optInt yields 0 when the key is missing or not
 * numeric, so such a value shows as 0.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class BusinessScreenTotalBadgeLabel(
    private val content: JSONObject,
) {
@Composable
operator fun invoke(scope: RowScope) {
                        Text(
                            content.optInt("total")
                                .toString(),
                        )
}
}
