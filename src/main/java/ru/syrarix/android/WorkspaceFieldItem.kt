/*
 * Renders one form field of a lazy list by index, choosing among three layouts. A field keyed
 * car_vin gets the VIN card, but only while enabled is true. A field that is a schedule group's
 * anchor gets the availability editor wrapped in a profile card. Every other field becomes a plain
 * native field. The shared formError and invalidField states decide which field shows the form
 * error.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class WorkspaceFieldItem(
    private val items: List<JSONObject>,
    private val schedules: List<ListingScheduleGroup>,
    private val enabled: Boolean,
    private val model: NativeModel,
    private val awaitingVehicleChoice: Boolean,
    private val showVinPreview: MutableState<Boolean>,
    private val vehicleDetailsOpened: MutableState<Boolean>,
    private val formError: MutableState<String>,
    private val invalidField: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val field = items[index]
        // Matches by reference, not by equality, so only the exact JSON object a group was built
        // around counts as its anchor.
        val schedule = schedules.firstOrNull { it.anchor === field }
        val carVin = enabled && field.text("key") == "car_vin"
        when {
            carVin -> ComposerVinCard(
                field = field,
                model = model,
                error = if (invalidField.value == "car_vin") formError.value else "",
                awaitingChoice = awaitingVehicleChoice,
                onPreview = remember(showVinPreview, model) {
                    VinLookupAction(model, showVinPreview, formError)
                },
                onDetails = remember(showVinPreview, model, vehicleDetailsOpened) {
                    VinPreviewDismissAction(model, showVinPreview, vehicleDetailsOpened)
                },
            )
            schedule == null -> NativeField(
                field = field,
                model = model,
                error = if (field.text("key") == invalidField.value) formError.value else "",
            )
            else -> ProfileCard {
                ListingAvailabilityScheduleEditor(
                    group = schedule!!,
                    model = model,
                    invalidField = invalidField,
                    formError = formError,
                )
            }
        }
    }
}
