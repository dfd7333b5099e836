/*
 * Takes the address and locality entries from the field and action maps and hands them to
 * ProfileLocationSettings.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.LocationSection(
    model: NativeModel,
    fields: Map<String, JSONObject>,
    actions: Map<String, JSONObject>,
) {
    // A missing address field becomes an empty string, while the other lookups pass null when
    // absent.
    ProfileLocationSettings(
        model,
        fields["address"]?.let { text(it, "value") }.orEmpty(),
        actions["address.save"],
        fields["profile_locality"],
        actions["profile.locality.save"],
    )
}
