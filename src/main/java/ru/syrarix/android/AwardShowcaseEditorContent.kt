/*
 * Renders an editor for choosing which earned awards appear on a public showcase, capped at
 * itemLimit entries. The caller owns the in-progress selection as a MutableState of award codes.
 * Each row toggle writes a new set into it, which recomposes the counter caption, every row and
 * the Save button. Save hands the current set to onSave only when it differs from the starting set
 * and is within the limit. invoke must run inside a ColumnScope, whose weight modifier bounds the
 * list.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the editor's configuration; all UI is produced by invoke, which reads the shared selection
 * state on each recomposition.
 */
internal class AwardShowcaseEditorContent(
    /** Maximum height of the editor content. */
    private val maxHeight: Float,
    /** Maximum number of awards that may be on the showcase at once. */
    private val itemLimit: Int,
    /** Awards already earned and shown in the editor list. */
    private val earnedAwards: List<Award>,
    /** Current in-progress user selection before saving. */
    private val selectedDelegate: MutableState<Set<String>>,
    /** Showcase codes before editing; Save is enabled only when the selection differs. */
    private val currentSelection: Set<String>,
    /** Called with the selected award codes when Save is pressed. */
    private val onSave: (Set<String>) -> Unit
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        val earnedAwards = earnedAwards
        Column(
            modifier = sheetScope.run {
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight.dp)
                    .padding(horizontal = 18.dp, vertical = 12.dp)
            },
            verticalArrangement = Arrangement.spacedBy(
                space = 8.dp
            )
        ) {
            Text(
                text = "Медали на витрине",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            // The counter reads selectedDelegate.value, so it updates on every toggle.
            ProfileCaption(
                "Выберите медали для публичного профиля · ${selectedDelegate.value
                    .size} из $itemLimit"
            )
            // Weight 1 with fill = false lets the list shrink to its content but give up space
            // when tall, so the Save button stays visible within maxHeight.
            LazyColumn(
                modifier = sheetScope.run {
                    Modifier.weight(
                        weight = 1.0f,
                        fill = false
                    )
                }
            ) {
                // Rows are keyed by award code, so each code must be unique in earnedAwards;
                // Compose rejects duplicate keys in a lazy list.
                items(
                    count = earnedAwards.size,
                    key = { index: Int -> earnedAwards[index].code }
                ) { index: Int ->
                    val award = earnedAwards[index]
                    val selectedCodes = selectedDelegate.value
                    val selected = selectedCodes.contains(award.code)
                    // A checked row can always be unchecked, but an unchecked row is enabled only
                    // while fewer than itemLimit codes are selected; with a limit of 3 and three
                    // codes chosen, only those three rows respond.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = selected,
                                enabled = selected || selectedCodes.size < itemLimit,
                                role = Role.Checkbox,
                                onValueChange = { checked: Boolean ->
                                    selectedDelegate.value = if (checked) {
                                        selectedDelegate.value + award.code
                                    } else {
                                        selectedDelegate.value - award.code
                                    }
                                }
                            )
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(
                            space = 10.dp
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        MedalArt(
                            award.image,
                            44.dp,
                            award.imageScale
                        )
                        Text(
                            text = award.title,
                            modifier = Modifier.weight(1.0f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // onCheckedChange is null so clicks are handled once by the row's
                        // toggleable; the checkbox only displays the state.
                        Checkbox(
                            checked = selected,
                            onCheckedChange = null,
                            enabled = selected || selectedCodes.size < itemLimit
                        )
                    }
                }
            }
            val selectedCodes = selectedDelegate.value
            // Toggling an award off and back on restores a set equal to currentSelection, so Save
            // stays disabled; a selection already over the limit also keeps Save disabled.
            val enabled = selectedCodes != currentSelection && selectedCodes.size <= itemLimit
            // The click reads selectedDelegate.value at press time, so it saves the latest
            // selection rather than the one captured at composition.
            Button(
                modifier = sheetScope.run {
                    Modifier.fillMaxWidth()
                },
                enabled = enabled,
                onClick = {
                    onSave(
                        selectedDelegate.value
                    )
                }
            ) {
                Text("Сохранить")
            }
        }
    }
}
