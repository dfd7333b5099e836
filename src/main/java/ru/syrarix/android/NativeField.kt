/*
 * Renders workspace form fields described by JSON objects, reading each value from model.form by
 * the field's key and writing changes back through model.edit. NativeField picks a control by
 * type, then shows either the error or the hint under it. Choice types go to NativeFieldChoice,
 * which shows the chosen labels and opens a bottom sheet of options. Photo fields go to
 * NativeFieldPhotos, which reorders, removes and uploads photos through the model. Every control
 * is disabled while the model is working or loading, or when the field is readonly.
 */
package ru.syrarix.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * One form field of a workspace page, kept in model.form under the field's key. The type picks the
 * control: "select" and "multi" open the list of options, "grid" the body pictures, "checkbox" a
 * check row, "photos" the listing photos and "info" shows its text only. Any other type is a text
 * field, which "textarea", "number", "price", "phone", "email", "password" and "code" adjust. A field
 * with reload sends the form again after a change; error is shown under the field.
 */
@Composable
fun NativeField(field: JSONObject, model: NativeModel, error: String = "") {
    val key = field.text("key")
    val type = field.text("type")
    // Required fields get " *" after their label, e.g. "Цена" becomes "Цена *". The sheet title in
    // NativeFieldChoice uses the raw label instead.
    val label = field.text("label") + if (field.optBoolean("required")) " *" else ""
    val reload = field.optBoolean("reload")
    // Editing is blocked during any model work or loading, not only for readonly fields.
    val enabled = !model.working && !model.loading && !field.optBoolean("readonly")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Unknown types fall to the text field branch, so any new type still gets an editable
        // field.
        when (type) {
            "select", "multi", "grid" -> NativeFieldChoice(field, model, label, type, key, reload, enabled)
            "checkbox" -> Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .toggleable(model.form.optBoolean(key), enabled = enabled, role = Role.Checkbox) { model.edit(key, it, reload) },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null onCheckedChange the checkbox only shows the state; the toggleable
                // row takes every tap, which gives a 48dp-high touch target.
                Checkbox(model.form.optBoolean(key), null, enabled = enabled)
                Text(label, Modifier.weight(1f))
            }
            "photos" -> NativeFieldPhotos(field, model, label, key, enabled)
            "info" -> {
                if (label.isNotBlank()) Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                // The form value is read with the field's own "value" passed as the fallback
                // argument.
                Text(model.form.text(key, field.text("value")), style = MaterialTheme.typography.bodyMedium)
            }
            else -> {
                // A limit of 0 (or none) leaves the text as typed.
                val max = field.optInt("max")
                // Digit types drop every non-digit before the max cut. For example, type "price"
                // with max 6: typing "12a3456789" keeps "123456789" and stores "123456". Masking
                // applies only to "password", and only "textarea" spans several lines (at least
                // 4).
                OutlinedTextField(
                    value = model.form.text(key),
                    onValueChange = { value ->
                        val digits = type in setOf("number", "price", "code")
                        val next = if (digits) value.filter { it in '0'..'9' } else value
                        model.edit(key, if (max > 0) next.take(max) else next, reload)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    label = { Text(label) },
                    placeholder = if (field.text("placeholder").isNotBlank()) { { Text(field.text("placeholder")) } } else null,
                    isError = error.isNotBlank(),
                    visualTransformation = if (type == "password") PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = when (type) {
                            "number", "price", "code" -> KeyboardType.Number
                            "phone" -> KeyboardType.Phone
                            "email" -> KeyboardType.Email
                            "password" -> KeyboardType.Password
                            else -> KeyboardType.Text
                        },
                    ),
                    singleLine = type != "textarea",
                    minLines = if (type == "textarea") 4 else 1,
                )
            }
        }
        // The error replaces the hint, so the two never show together.
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        } else if (field.text("hint").isNotBlank()) {
            ProfileCaption(field.text("hint"))
        }
    }
}

/**
 * The chosen options of a choice field, opening them in a sheet: rows for "select" and "multi", the
 * body pictures for "grid". A single choice closes the sheet; a multiple one stays open until "Готово".
 */
@Composable
private fun NativeFieldChoice(
    field: JSONObject,
    model: NativeModel,
    label: String,
    type: String,
    key: String,
    reload: Boolean,
    enabled: Boolean,
) {
    val options = field.rows("options")
    // A "multi" field stores a JSON array of ids and other types a single string. An empty string
    // counts as nothing chosen and gives an empty list.
    val ids = if (type == "multi") {
        model.form.optJSONArray(key)?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
    } else {
        listOf(model.form.text(key)).filter { it.isNotEmpty() }
    }
    // Saved across recreation and keyed by the field key, so each field keeps its own open state.
    val opened: MutableState<Boolean> = rememberSaveable(key) { mutableStateOf(false) }
    // Labels follow the order of the options, not the order of selection, and stored ids with no
    // matching option are dropped. For example, ids ["b","a"] over options a, b give "A, B".
    val chosen = options.filter { it.text("id") in ids }.joinToString(", ") { it.text("label") }
    Surface(
        onClick = { opened.value = true },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.heightIn(min = 56.dp).padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // With nothing chosen, the field's placeholder shows, and "Не выбрано" when that
                // is blank too.
                Text(chosen.ifBlank { field.text("placeholder").ifBlank { "Не выбрано" } }, style = MaterialTheme.typography.bodyLarge)
            }
            Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
        }
    }
    if (opened.value) {
        // Dismissing the sheet only closes it; the chosen values stay as they are.
        AppBottomSheet({ opened.value = false }) {
            Text(
                field.text("label"),
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            if (type == "grid") {
                // Three fixed columns, with the height capped at 560dp inside the sheet.
                LazyVerticalGrid(
                    GridCells.Fixed(3),
                    Modifier.heightIn(max = 560.dp),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are addressed by index into options, and the row content receives the
                    // opened state.
                    items(options.size, contentType = NativeFieldItemContentType(NativeFieldItemKeyNull, options)) { index ->
                        NativeFieldGridItem(options, ids, model, key, reload, opened)(this, index)
                    }
                }
            } else {
                LazyColumn(
                    Modifier.heightIn(max = 560.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(options.size, contentType = NativeFieldItemContentType(NativeFieldItemKeyNull, options)) { index ->
                        NativeFieldItemContent(options, ids, type, model, key, reload, opened)(this, index)
                    }
                }
            }
            // Only "multi" needs an explicit "Готово" button to close the sheet.
            if (type == "multi") {
                Button(
                    onClick = { opened.value = false },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                ) { Text("Готово") }
            }
        }
    }
}

/**
 * The listing photos in their order, each with moves up and down and removal, and the picker that
 * uploads new ones up to the field's max (10 without one).
 */
@Composable
private fun NativeFieldPhotos(field: JSONObject, model: NativeModel, label: String, key: String, enabled: Boolean) {
    val photos = model.form.rows(key)
    // Without a "max" on the field the limit is 10 photos.
    val max = field.optInt("max", 10)
    // PickMultipleVisualMedia needs a limit greater than 1, so a max of 0 or 1 is raised to 2 for
    // the picker. The upload itself still receives the original max.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(max.coerceAtLeast(2))) { uris ->
        if (uris.isNotEmpty()) model.launchWork { uploadPhotos(max, uris) }
    }
    // Works on a copy: removes the photo at from and inserts it at to. For example, [A,B,C] with
    // move(2,1) becomes [A,B], then [A,C,B]. The result is written as a new JSONArray.
    val move = { from: Int, to: Int ->
        model.edit(key, JSONArray(photos.toMutableList().apply { add(to, removeAt(from)) }))
    }
    Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    photos.forEachIndexed { index, photo ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            ListingImage(photo.text("preview"), Modifier.size(96.dp, 72.dp).clip(RoundedCornerShape(10.dp)))
            Box(Modifier.weight(1f))
            // The buttons are disabled at the ends, so move never gets an index outside the list.
            IconButton({ move(index, index - 1) }, enabled = enabled && index > 0, content = { NativeFieldMoveUpIcon(index)() })
            IconButton({ move(index, index + 1) }, enabled = enabled && index < photos.lastIndex, content = { NativeFieldMoveDownIcon(index)() })
            // Removal writes back every photo except the one at this index.
            TextButton({ model.edit(key, JSONArray(photos.filterIndexed { other, _ -> other != index })) }, enabled = enabled) {
                NativeFieldRemovePhotoText(index)(this)
            }
        }
    }
    // Progress text appears only while the model reports something non-blank.
    if (model.uploadProgress.isNotBlank()) ProfileCaption(model.uploadProgress)
    // The picker is limited to images, and the button turns off once the photo count reaches max.
    OutlinedButton(
        { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        Modifier.fillMaxWidth(),
        enabled = enabled && photos.size < max,
    ) { Text("Добавить фото") }
}

/** The mark of a car brand: the first letter of its name in a circle, named for screen readers. */
@Composable
internal fun BrandLogo(id: String, label: String) {
    // The label's first character is shown uppercased, or the id's when the label is blank. When
    // both are empty, the circle shows nothing.
    Box(
        Modifier.size(28.dp).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label.ifBlank { id }.take(1).uppercase(),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}
