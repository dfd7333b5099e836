package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// One selectable row per city; the current selection is marked.
fun LazyListScope.localityOptionItems(cities: List<String>, model: AppLocality, onClose: () -> Unit) {
    // Selection compares plain strings, so duplicate city names would all show as selected; rows
    // carry no key.
    items(cities) { item ->
        LocalityOption(
            city = item,
            selected = item == model.selected,
            onClick = { applyLocalityPicker(model, onClose, item) }
        )
    }
}
