/*
 * Shows a bottom sheet for stepping down a category tree, where JSON objects are linked by "id"
 * and "parent_id", and picking one category from it. CategoryPicker builds lookups once per input
 * list and keeps the opened level in saved state, where 0 is the root. On each recomposition it
 * lists that level's children that lead to some category in options. Tapping a row either opens it
 * as the next level or passes its id to onSelect. CategoryChoice draws each row, with an arrow
 * when the row opens a level.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun CategoryPicker(
    categories: List<JSONObject>,
    onClose: () -> Unit,
    onSelect: (Long) -> Unit,
    options: List<JSONObject>,
    allowAll: Boolean,
) {
    // With duplicate ids, associateBy keeps the last object; a missing "id" reads as 0.
    val byId = remember(categories) { categories.associateBy { it.optLong("id") } }
    val enabledIds = remember(options) { options.map { it.optLong("id") }.toSet() }
    // Enabled categories plus all of their ancestors, so the tree can be walked down to them
    val path = remember(byId, enabledIds) {
        // The walk stops at a parent of 0 or at one already added, so shared ancestors are visited
        // once and a parent_id cycle cannot loop. Example: enabled {7}, 7's parent 3, 3's parent 0
        // gives {7, 3}.
        val result = enabledIds.toMutableSet()
        enabledIds.forEach { id ->
            var parentId = byId[id]?.optLong("parent_id") ?: 0L
            while (parentId > 0L && result.add(parentId)) {
                parentId = byId[parentId]?.optLong("parent_id") ?: 0L
            }
        }
        result
    }
    // rememberSaveable keeps the opened level across configuration changes.
    var currentId by rememberSaveable { mutableLongStateOf(0L) }
    // Filtering by path hides branches that contain no enabled category.
    val children = categories
        .filter { it.optLong("parent_id") == currentId && it.optLong("id") in path }
    val currentCategory = byId[currentId]
    AppBottomSheet(onClose) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(.82f).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back opens the parent of the current level; an id missing from byId falls back
                // to the root.
                if (currentId != 0L) IconButton(onClick = { currentId = currentCategory?.optLong("parent_id") ?: 0L }) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, null)
                }
                Text(
                    currentCategory?.let { text(it, "name") } ?: "Выберите категорию",
                    Modifier.weight(1f).padding(vertical = 12.dp),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Keying on currentId gives each level a fresh list, so scroll position does not carry
            // over between levels.
            key(currentId) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp), contentPadding = PaddingValues(bottom = 16.dp)) {
                    if (currentId == 0L && allowAll) item { CategoryChoice("Все объявления") { onSelect(0L) } }
                    if (currentId in enabledIds && currentId > 0L) item {
                        CategoryChoice(if (allowAll) "Все в разделе" else "Выбрать этот раздел") { onSelect(currentId) }
                    }
                    items(children.size, key = { children[it].optLong("id") }) { index ->
                        val category = children[index]; val id = category.optLong("id")
                        // A child on the path with no path children must itself be enabled, so
                        // selecting it directly is valid; an enabled child with children opens
                        // instead and offers itself through the item above.
                        val hasChildren = categories.any { it.optLong("parent_id") == id && it.optLong("id") in path }
                        CategoryChoice(text(category, "name"), hasChildren) {
                            if (hasChildren) currentId = id else onSelect(id)
                        }
                    }
                    // Only the root can be empty, because deeper levels are opened only when
                    // hasChildren is true.
                    if (currentId == 0L && children.isEmpty()) item { EmptyState("Нет категорий", Icons.Outlined.Category) }
                }
            }
        }
    }
}

@Composable
private fun CategoryChoice(label: String, hasChildren: Boolean = false, onClick: () -> Unit) = Surface(
    onClick = onClick, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant,
) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontWeight = FontWeight.Medium)
        if (hasChildren) Icon(Icons.Outlined.KeyboardArrowRight, null)
    }
}
