/*
 * Renders a full-width tonal button labelled with a city. Tapping it passes that city to the
 * AppLocality model's choose and then calls onClose, in that order.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LocalityCityItem(
    model: AppLocality,
    onClose: () -> Unit,
    city: String,
) {
    // The click lambda is remembered against all three inputs, so a new one is built only when the
    // model, callback or city changes.
    val apply = remember(model, onClose, city) { { applyLocalityPicker(model, onClose, city) } }
    FilledTonalButton(
        onClick = apply,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = MaterialTheme.shapes.medium,
    ) { Text("Выбрать $city") }
}

/** Selects the city as the catalog locality and closes the picker. */
internal fun applyLocalityPicker(model: AppLocality, onClose: () -> Unit, city: String) {
    model.choose(city)
    onClose()
}

