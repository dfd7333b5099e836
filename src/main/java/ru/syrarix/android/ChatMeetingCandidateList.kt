/*
 * Shows each candidate address as a tappable settings row, with dividers between rows; a tap
 * builds a ChatMeetingPoint from the candidate's coordinates and label and passes it to
 * selectPoint with the shared states.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ColumnScope.ChatMeetingCandidateList(
    candidates: MutableState<List<AddressPoint>>,
    selectedPoint: MutableState<ChatMeetingPoint?>,
    feedback: MutableState<String>,
) {
    candidates.value.forEachIndexed { i, point ->
        if (i > 0) SettingsDivider()
        SettingsItem(point.label) {
            selectPoint(selectedPoint, candidates, feedback, ChatMeetingPoint(point.latitude, point.longitude, point.label))
        }
    }
}
