/*
 * Renders a card of the seller-reported body condition from a JSON object, showing one tab per
 * view whose "id" has a bundled drawable. For the chosen view it draws that image with tappable
 * warning markers placed at fractional positions. The selected angle and marker id are saved per
 * cardKey. Changing tabs clears the marker, and tapping a marker opens a dialog listing its
 * details. Each marker is a small canvas-drawn triangle whose colors depend on the surface
 * luminance.
 */
package ru.syrarix.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.drawscope.scale

import org.json.JSONObject

/**
 * Maps view ids to drawables; views whose id is missing here are dropped in BodyConditionCard, so
 * every shown tab has an image.
 */
private val bodyViewImages = mapOf(
    "front" to R.drawable.body_condition_front,
    "left" to R.drawable.body_condition_left,
    "rear" to R.drawable.body_condition_rear,
    "right" to R.drawable.body_condition_right,
)

@Composable
fun BodyConditionCard(cardKey: Long, body: JSONObject) {
    // Recomputed only when the body object changes; tab indices refer to this filtered list, not
    // to the raw views array.
    val views = remember(body) { body.rows("views").filter { it.text("id") in bodyViewImages } }
    // Starts on the first view that has markers; if none has any this is an empty string, which
    // matches no view, so selection falls back to the first view.
    val initialAngle = views.firstOrNull { it.rows("markers").isNotEmpty() }?.text("id").orEmpty()
    // Keyed by cardKey so a different card starts fresh, while the saved value survives
    // configuration changes.
    var angle by rememberSaveable(cardKey) { mutableStateOf(initialAngle) }
    var selectedMarker by rememberSaveable(cardKey) { mutableStateOf<String?>(null) }
    // Example: angle "rear" with views front and rear selects rear, and angle "" selects front;
    // null only when views is empty.
    val selectedView = views.firstOrNull { it.text("id") == angle } ?: views.firstOrNull()
    val markers = selectedView?.rows("markers").orEmpty()
    // Searched only in the current view's markers, so an id left over from another view opens no
    // dialog.
    val activeMarker = markers.firstOrNull { it.text("id") == selectedMarker }

    Surface(
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Состояние кузова", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // With no supported view, the status field picks between a "no damage noted" message
            // for "clear" and a "condition not given" message for anything else.
            if (selectedView == null) {
                Text(
                    if (body.text("status") == "clear") "Продавец не отметил повреждений кузова."
                    else "Продавец не указал состояние кузова.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // selectedView is taken from views, so indexOf never returns -1 here.
                TabRow(selectedTabIndex = views.indexOf(selectedView), containerColor = MaterialTheme.colorScheme.surface) {
                    // A tab click switches the angle and clears the selected marker, so a dialog
                    // for the previous view cannot stay open.
                    views.forEach { view ->
                        Tab(
                            selected = view == selectedView,
                            onClick = {
                                angle = view.text("id")
                                selectedMarker = null
                            },
                        ) {
                            Text(
                                view.text("title"),
                                modifier = Modifier.padding(vertical = 12.dp),
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // getValue finds the key because views was filtered to the keys of bodyViewImages.
                val image = bodyViewImages.getValue(selectedView.text("id"))
                // Width-to-height ratio of the body drawings; the box keeps this ratio so
                // fractions of maxWidth and maxHeight land on the image drawn with
                // ContentScale.Fit.
                val imageAspectRatio = 1.3076923f
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().aspectRatio(imageAspectRatio)) {
                    Image(
                        painterResource(image),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    // Marker coordinates are fractions of the image width and height.
                    markers.forEach { marker ->
                        val x = marker.optDouble("x")
                        val y = marker.optDouble("y")
                        // optDouble yields NaN for a missing or non-numeric value, and NaN lies in
                        // no range, so such markers are skipped along with out-of-range ones.
                        if (x !in 0.0..1.0 || y !in 0.0..1.0) return@forEach
                        // Centers a 38dp touch target on the point: with maxWidth 340dp and x 0.5
                        // the offset is 170 − 19 = 151dp.
                        val touchSize = 38.dp
                        Box(
                            modifier = Modifier
                                .absoluteOffset(
                                    x = (maxWidth.value * x.toFloat()).dp - touchSize / 2,
                                    y = (maxHeight.value * y.toFloat()).dp - touchSize / 2,
                                )
                                .size(touchSize)
                                .clip(CircleShape)
                                .clickable(
                                    role = Role.Button,
                                    onClickLabel = "Открыть описание детали",
                                ) { selectedMarker = marker.text("id") }
                                .semantics { contentDescription = marker.text("title") },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The 20dp icon sits centered inside the larger circular touch area.
                            BodyWarningIcon()
                        }
                    }
                }
                // Shown under the image when the current view has no markers at all.
                if (markers.isEmpty()) {
                    Text("На этом ракурсе отметок нет.", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Attribution label shown in every state, including when no view is available.
            Text("Со слов продавца", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Details come from the "details" array with blank entries removed and are joined with commas;
    // a missing array gives empty text. Both dismissing and the close button clear selectedMarker,
    // which removes the dialog.
    activeMarker?.let { marker ->
        val details = marker.optJSONArray("details")
            ?.let { array -> List(array.length()) { index -> array.optString(index) }.filter { it.isNotBlank() } }
            .orEmpty()
        AppAlertDialog(
            onDismissRequest = { selectedMarker = null },
            title = { Text(marker.text("title")) },
            text = { Text(details.joinToString(", ")) },
            confirmButton = { TextButton(onClick = { selectedMarker = null }) { Text("Закрыть") } },
        )
    }
}

@Composable
private fun BodyWarningIcon() {
    // A surface luminance below 0.5 is treated as a dark theme, and the fill and glyph colors swap
    // to keep contrast.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val warning = Color(if (dark) 0xFF40341E else 0xFFFFF5DD)
    val glyph = Color(if (dark) 0xFFF3CD8B else 0xFF805615)
    // Built once and reused across recompositions, in 20-unit viewport coordinates: apex at
    // (10,2), base from (18,17) to (2,17).
    val triangle = remember {
        Path().apply {
            moveTo(10f, 2f)
            lineTo(18f, 17f)
            lineTo(2f, 17f)
            close()
        }
    }
    Canvas(Modifier.size(20.dp)) {
        // The icon is drawn in a 20x20 viewport scaled to the canvas size.
        scale(size.width / 20f, size.height / 20f, pivot = Offset.Zero) {
            // Fill first, then the outline over it, so the stroke is not covered by the fill.
            drawPath(triangle, warning)
            drawPath(triangle, glyph, style = Stroke(width = 1.35f, join = StrokeJoin.Round))
            // The vertical bar and the dot below it form an exclamation mark inside the triangle.
            drawLine(glyph, Offset(10f, 7f), Offset(10f, 11f), strokeWidth = 1.6f, cap = StrokeCap.Round)
            drawCircle(glyph, radius = .85f, center = Offset(10f, 14f))
        }
    }
}
