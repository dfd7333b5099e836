/*
 * Shows caller content inside a Material 3 modal bottom sheet that opens fully expanded, ignores
 * drag gestures and uses appMenuColor with no tonal elevation; MatchSheetSystemBars runs before
 * the content.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun AppBottomSheet(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The drag handle is still drawn even though sheet gestures are disabled.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetGesturesEnabled = false,
        containerColor = appMenuColor(),
        tonalElevation = 0.dp,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        MatchSheetSystemBars()
        content()
    }
}
