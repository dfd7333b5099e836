/*
 * Lays out a full-width row of contact actions for a listing card, using the enclosing box's
 * maxWidth to judge whether the labels fit. A message button, shown when canMessage is true, opens
 * the message sheet through the shared messageSheetVisible state. A call button, shown when
 * canCall is true, asks the model to reveal the phone number and then opens the dialer. Both
 * buttons are disabled while model.working is true, and the caller's favorite button always ends
 * the row.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.CategoryListingCardBoxContent(
    canMessage: Boolean,
    canCall: Boolean,
    model: NativeModel,
    messageSheetVisible: MutableState<Boolean>,
    listingId: Long,
    context: Context,
    phoneUnavailable: MutableState<String>,
    colors: ColorScheme,
    favoriteButton: @Composable () -> Unit,
) {
    // This is the width the contact buttons alone need: 292dp when both are shown, otherwise
    // 184dp, which also applies when neither is shown.
    val minContactWidth = if (canMessage && canCall) 292.dp else 184.dp
    // Icons are shown in the labels only when the row still fits at the current font scale.
    val fitsScaledButtonText = maxWidth >= minContactWidth * LocalDensity.current.fontScale
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both contact buttons share this modifier, so they split the row width equally and each
        // stays at least 48dp tall.
        val buttonModifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
        val buttonShape = RoundedCornerShape(12.dp)
        val contentPadding = PaddingValues(horizontal = 8.dp)
        if (canMessage) {
            FilledTonalButton(
                onClick = {
                    if (model.requireLogin()) {
                        // The sheet opens only when requireLogin() returns true; otherwise this
                        // click changes no state here.
                        messageSheetVisible.value = true
                    }
                },
                modifier = buttonModifier,
                enabled = !model.working,
                shape = buttonShape,
                contentPadding = contentPadding,
            ) {
                CategoryContactLabel(
                    "Написать",
                    ImageVector.vectorResource(R.drawable.ic_chat),
                    fitsScaledButtonText,
                )
            }
        }
        if (canCall) {
            OutlinedButton(
                onClick = {
                    model.revealPhone(listingId) { phone ->
                        try {
                            // ACTION_DIAL with a tel: URI only fills the number into a dialer
                            // without placing the call, so no call permission is needed.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
                        } catch (e: ActivityNotFoundException) {
                            // When no app can handle the dial intent, the number goes into the
                            // shared phoneUnavailable state instead of the exception escaping the
                            // click handler.
                            phoneUnavailable.value = phone
                        }
                    }
                },
                modifier = buttonModifier,
                enabled = !model.working,
                shape = buttonShape,
                border = BorderStroke(1.dp, colors.outlineVariant),
                contentPadding = contentPadding,
            ) {
                CategoryContactLabel("Позвонить", Icons.Outlined.Phone, fitsScaledButtonText)
            }
        }
        favoriteButton()
    }
}
