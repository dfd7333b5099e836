/*
 * Shows a profile card whose content gets the in-progress awards and the shared show-earned state
 * unchanged.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ProfileCardItem(
    private val inProgress: List<Award>,
    private val showEarned: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileCard { ProfileCardContent(inProgress = inProgress, showEarned = showEarned) }
    }
}
