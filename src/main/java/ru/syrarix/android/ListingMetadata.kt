/*
 * Shows a listing's location and publication date as small secondary text, either on one line or
 * stacked. Both layouts share one location row, a pin icon and single-line ellipsized text, built
 * in a local lambda so each layout can hand it its own modifier. Blank values are left out. The
 * stacked form passes the date to ListingPublicationDate, which shows it after the "Опубликовано"
 * prefix. The one-line form shows the bare date and puts the prefix only into its accessibility
 * description.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ListingMetadata(
    location: String,
    publicationDate: String = "",
    modifier: Modifier = Modifier,
    isRow: Boolean = false,
) {
    val placeColor = MaterialTheme.colorScheme.onSurfaceVariant
    val metadataStyle = MaterialTheme.typography.bodySmall
    // The modifier is a parameter so the row layout can give the location a weight while the
    // column passes a plain Modifier.
    val placeContent: @Composable (Modifier) -> Unit = { placeModifier ->
        Row(
            modifier = placeModifier,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = placeColor,
            )
            Text(
                text = location,
                color = placeColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = metadataStyle,
            )
        }
    }

    if (isRow) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the location fill only the width left after the unweighted date is
            // measured, so a long place name ellipsizes instead of pushing the date out of view.
            // With a blank location, the date stands alone.
            if (location.isNotBlank()) placeContent(Modifier.weight(1f))
            if (publicationDate.isNotBlank()) {
                Text(
                    text = publicationDate,
                    modifier = Modifier.semantics {
                        contentDescription = "Опубликовано $publicationDate"
                    },
                    color = placeColor,
                    maxLines = 1,
                    style = metadataStyle,
                )
            }
        }
    } else {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (location.isNotBlank()) placeContent(Modifier)
            // No blank check is needed here because ListingPublicationDate does its own. When both
            // values are blank, the Column is empty.
            ListingPublicationDate(publicationDate = publicationDate)
        }
    }
}

@Composable
fun ListingPublicationDate(
    publicationDate: String,
) {
    // A blank or whitespace-only date emits nothing, so callers can pass an empty default.
    if (publicationDate.isNotBlank()) {
        Text(
            text = "Опубликовано $publicationDate",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
