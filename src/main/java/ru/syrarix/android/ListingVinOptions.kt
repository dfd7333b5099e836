/*
 * Shows a bottom sheet that lists the vehicle variants from a VIN lookup result, one card per
 * entry of its "variants" array. Closing the sheet or its close button calls
 * model.dismissListingVin. Each card's button passes that card's list index to
 * model.applyListingVin, and onApplied runs only when that call returns true. A result flagged
 * "test" hides every apply button.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable fun ListingVinOptions(model: NativeModel, result: JSONObject, onApplied: () -> Unit) {
    // optBoolean yields false when "test" is absent, so a result without the flag shows apply
    // buttons.
    val variants = rows(result, "variants"); val test = result.optBoolean("test")
    AppBottomSheet(model::dismissListingVin) { Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The heading asks the user to pick a car only when more than one variant came back.
            Text(if (variants.size > 1) "Выберите автомобиль" else "Данные по VIN", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(model::dismissListingVin) { Icon(Icons.Default.Close, "Закрыть") }
        }
        ProfileCaption(if (test) "Это тестовый ответ поставщика." else "Проверьте данные. После подстановки их можно изменить.")
        // The list is capped at 440 dp tall, so a long variant list scrolls inside the sheet.
        LazyColumn(Modifier.heightIn(max = 440.dp), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(variants) { index, vehicle -> ProfileCard {
                // A blank title falls back to brand and model joined by a space.
                Text(text(vehicle, "title").ifBlank { "${text(vehicle, "brand")} ${text(vehicle, "model")}" }, style = MaterialTheme.typography.titleMedium)
                // Stripping ".0" turns decimal-rendered numbers into plain ones, e.g. year
                // "2018.0" becomes "2018" and power "150.0" becomes "150 л. с.". Blank parts are
                // dropped before joining with " · ".
                val details = listOf(text(vehicle, "year").removeSuffix(".0"), text(vehicle, "body_name"), text(vehicle, "power").removeSuffix(".0").takeIf { it.isNotBlank() }?.let { "$it л. с." } ?: "").filter { it.isNotBlank() }.joinToString(" · ")
                if (details.isNotEmpty()) ProfileCaption(details)
                // Test responses from the provider cannot be applied
                if (!test) FilledTonalButton({ if (model.applyListingVin(index)) onApplied() }, Modifier.fillMaxWidth()) { Text("Подставить данные") }
            } }
        }
    } }
}
