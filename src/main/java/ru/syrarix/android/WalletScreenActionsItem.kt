/*
 * Lays out a row of two wallet actions for a lazy list: a filled button that opens the payment
 * page and an outlined button that goes to vinPackagesDestination. Both buttons are disabled while
 * model.working is true, so no navigation can start while work is in progress.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.WalletScreenActionsItem(model: NativeModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Weights 0.85 and 1.15 split the width after the 8 dp gap: 1.15 / 2.0 gives the outlined
        // button 57.5 percent, leaving 42.5 percent for this one.
        Button(
            onClick = { model.navigate(paymentPage()) },
            modifier = Modifier
                .weight(0.85f)
                .heightIn(min = 48.dp),
            enabled = !model.working,
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) { WalletButtonLabel("Пополнить") }
        OutlinedButton(
            onClick = { model.navigate(vinPackagesDestination) },
            modifier = Modifier
                .weight(1.15f)
                .heightIn(min = 48.dp),
            enabled = !model.working,
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) { WalletButtonLabel("Услуги") }
    }
}

/** The VIN check with its report packages. */
internal val vinPackagesDestination = Destination("vin.checkout")

/** A wallet button's text on one line. */
@Composable
internal fun RowScope.WalletButtonLabel(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
