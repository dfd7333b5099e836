/*
 * A back-arrow icon button that fills a plain composable slot and calls goBack when tapped.
 */
package ru.syrarix.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AppSettingsBackButton(
    private val goBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = goBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the description is what
            // screen readers announce.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}
