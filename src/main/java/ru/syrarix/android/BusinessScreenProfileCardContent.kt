/*
 * Renders the "about the store" block inside a column: a title, a description that collapses to
 * five lines with a toggle, and the store address. Whether the text is expanded and whether it is
 * truncated are kept in two MutableState values owned by the caller. Because of that they survive
 * recomposition and are shared with the toggle's label. The toggle appears once layout reports
 * overflow and stays while the text is expanded.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

internal class BusinessScreenProfileCardContent(
    private val description: String?,
    private val showDescription: MutableState<Boolean>,
    private val truncated: MutableState<Boolean>,
    private val address: String?,
    private val store: JSONObject,
) {
@Composable
operator fun invoke(scope: ColumnScope) {
                Text(
                    "О магазине",
                    style =
                        MaterialTheme
                            .typography
                            .titleMedium,
                    fontWeight =
                        FontWeight.SemiBold,
                )
                // Both description and address are dereferenced with !!, so callers must pass
                // non-null strings. A blank string skips its section.
                if (
                    !description!!.isBlank()
                ) {
                    Text(
                        description!!,
                        maxLines =
                            if (
                                showDescription.value
                            ) {
                                Int.MAX_VALUE
                            } else {
                                5
                            },
                        overflow =
                            TextOverflow.Ellipsis,
                        // Truncation is only measured while the text is collapsed
                        onTextLayout = {
                            if (
                                !showDescription.value
                            ) {
                                // While the text is expanded, truncated keeps its last collapsed
                                // value. For example, a seven-line text cut to five lines sets it
                                // to true, so the button stays available to collapse the text
                                // again.
                                truncated.value =
                                    it
                                        .hasVisualOverflow
                            }
                        },
                        style =
                            MaterialTheme
                                .typography
                                .bodyMedium,
                    )
                    // Checking showDescription as well keeps the collapse button visible while the
                    // text is expanded.
                    if (
                        truncated.value ||
                        showDescription.value
                    ) {
                        TextButton(
                            onClick = {
                                showDescription.value =
                                    !showDescription.value
                            },
                        ) {
                            BusinessScreenProfileCardTextButtonLabel(showDescription).invoke(this)
                        }
                    }
                }
                // The store object is passed along with the address, so BusinessAddress gets both
                // the record and the address text.
                if (!address!!.isBlank()) {
                    BusinessAddress(store, address!!)
                }
}
}
