/*
 * Shows the VIN picked for checking, with a button under it that resets the shared manual VIN
 * state to null, all as one lazy list item.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class VinTitleRowItem(
    private val manualVin: MutableState<String?>,
    private val model: NativeModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VinTitleRow(
                icon = Icons.Outlined.CheckCircle,
                title = "VIN для проверки",
                text = manualVin.value?.let(::displayVin)?.let { vin -> "VIN $vin" },
            )
            // The button is disabled while model.working is true, so the shared VIN cannot be
            // reset during that work.
            TextButton(
                onClick = { manualVin.value = null },
                enabled = !model.working,
            ) {
                Text("Изменить")
            }
        }
    }
}
