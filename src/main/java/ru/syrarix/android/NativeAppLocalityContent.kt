package ru.syrarix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Home destination content: renders [HomeScreen] for the selected locality and opens the
 * locality dialog on request. */
internal class NativeAppLocalityContent(
    private val model: NativeModel,
    private val locality: AppLocality,
    private val localityDialog: MutableState<Boolean>,
) : @Composable (JSONObject) -> Unit {
    @Composable
    override fun invoke(json: JSONObject) {
        // Reads the selected locality on each composition, so a new selection re-renders the home
        // screen.
        val selected = locality.selected
        // The callback only raises the dialog flag. No locality is changed here.
        HomeScreen(
            model,
            json,
            selected,
            { localityDialog.value = true },
        )
    }
}
