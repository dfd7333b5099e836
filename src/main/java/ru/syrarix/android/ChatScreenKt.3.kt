package ru.syrarix.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Items appear left to right: reaction, the "изменено" label, the text, then the read mark.
 * spacedBy puts 4dp only between items that are actually emitted.
 */
@Composable
internal fun ChatMessageStatus(
    text: String,
    showReadMark: Boolean,
    isRead: Boolean,
    edited: Boolean = false,
    reaction: String = "",
    modifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatReactionGlyph(reaction, modifier)
        if (edited) {
            Text(
                text = "изменено",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Empty text is skipped so that no blank Text takes up a 4dp gap.
        if (text.isNotEmpty()) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (showReadMark) ChatReadMark(isRead = isRead)
    }
}

// Single check mark when sent, double check mark when read.
@Composable
private fun ChatReadMark(isRead: Boolean) {
    val colors = MaterialTheme.colorScheme
    val color = if (isRead) colors.primary else colors.onSurfaceVariant
    val label = if (isRead) "Прочитано" else "Отправлено"
    // The label becomes the content description, so accessibility services announce the status
    // rather than an unlabeled drawing.
    Canvas(
        Modifier
            .size(width = 17.dp, height = 13.dp)
            .semantics { contentDescription = label },
    ) {
        // Points are fractions of the canvas, so the mark scales with its 17x13dp size. For
        // example, 0.14 of a 17dp width is about 2.4dp.
        val w = size.width
        val h = size.height
        val stroke = 1.4.dp.toPx()
        if (isRead) {
            drawLine(
                color = color,
                start = Offset(w * 0.14f, h * 0.51f),
                end = Offset(w * 0.35f, h * 0.76f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(w * 0.35f, h * 0.76f),
                end = Offset(w * 0.68f, h * 0.27f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // The second check is the first one shifted right by 0.23 of the width (0.35→0.58).
            // Its short arm starts at 0.47 instead of the shifted 0.37.
            drawLine(
                color = color,
                start = Offset(w * 0.47f, h * 0.64f),
                end = Offset(w * 0.58f, h * 0.76f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = color,
                start = Offset(w * 0.58f, h * 0.76f),
                end = Offset(w * 0.92f, h * 0.27f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        } else {
            drawLine(
                color = color,
                start = Offset(w * 0.14f, h * 0.51f),
                end = Offset(w * 0.35f, h * 0.76f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // This long arm reaches 0.79 of the width, further than the read mark's first check
            // (0.68).
            drawLine(
                color = color,
                start = Offset(w * 0.35f, h * 0.76f),
                end = Offset(w * 0.79f, h * 0.27f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
