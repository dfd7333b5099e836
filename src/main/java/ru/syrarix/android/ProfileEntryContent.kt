/*
 * Lays out one profile entry from JSON inside a column: an optional photo, an avatar and title
 * row, a body whose style depends on section and flags, an optional progress bar and one button
 * per action. Each button hands its action back to the model and is disabled while the model is
 * working or loading.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ProfileEntryContent(private val entry: JSONObject, private val section: String, private val model: NativeModel) {
    @Composable
    fun ColumnScope.Content() {
        val avatar = entry.text("avatar")
        val photo = entry.text("photo")
        // A blank photo draws nothing; a present one spans the full width at a height of 160dp.
        if (photo.isNotBlank()) ListingImage(entry.text("photo"), Modifier.fillMaxWidth().height(160.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar is clipped to a 42dp circle, and the title still renders when the avatar
            // is blank.
            if (avatar.isNotBlank()) ListingImage(avatar, Modifier.size(42.dp).clip(CircleShape))
            Text(entry.text("title"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
        val body = entry.text("body")
        if (body.isNotBlank()) {
            // The security-codes section takes precedence over the earned flag and is selectable
            // so the codes can be copied; otherwise earned bodies show as success text and all
            // others as captions.
            if (section == "security-codes") SelectionContainer { SecurityCodeBody(body) }
            else if (entry.optBoolean("earned")) ProfileSuccess(body) else ProfileCaption(body)
        }
        // The bar appears whenever the key exists, and progressFraction clamps the value, so 1.4
        // shows full and "n/a" shows empty.
        if (entry.has("progress")) LinearProgressIndicator(progress = { progressFraction(entry) }, modifier = Modifier.fillMaxWidth())
        entry.rows("actions").forEach { action ->
            OutlinedButton(onClick = { model.action(action) }, enabled = !model.working && !model.loading, shape = RoundedCornerShape(14.dp)) { ActionLabel(action) }
        }
    }
}

/**
 * Backup codes in a fixed-width font, one per line as sent.
 */
@Composable
private fun SecurityCodeBody(body: String) {
    Text(body, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
}

/**
 * The entry's progress as a 0..1 fraction; a missing or non-numeric value gives 0.
 */
private fun progressFraction(entry: JSONObject): Float =
    entry.optDouble("progress").toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
