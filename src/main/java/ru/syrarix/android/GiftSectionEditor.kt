package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Lazy list item content that shows the editor for the selected gift section, or nothing.
internal fun GiftSectionEditor(
    section: String,
    model: NativeModel,
    fields: Map<String, JSONObject>,
    actions: List<JSONObject>,
    available: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    when (section) {
        "gifts-birthday" -> BirthdayGiftEditor(model, fields, actions, available)
        "gifts-gender" -> GenderGiftEditor(model, fields, actions, available)
    }
}
