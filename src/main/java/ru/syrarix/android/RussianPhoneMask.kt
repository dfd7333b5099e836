/*
 * Shows raw local digits in the (XXX) XXX-XX-XX shape without changing the stored text; filter
 * adds separators before digit indexes 0, 3, 6 and 8, and the offset mapping moves the cursor
 * between raw and masked positions.
 */
package ru.syrarix.android

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Russian local mobile-number mask: (XXX) XXX-XX-XX.
 * The stored value remains raw XXXXXXXXXX.
 */
object RussianPhoneMask : VisualTransformation {
  // Masked cursor position for each count of typed local digits.
  private val cursorOffsets = intArrayOf(1, 2, 3, 4, 7, 8, 9, 11, 12, 14, 15)

  override fun filter(text: AnnotatedString): TransformedText {
    if (text.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
    val formatted = buildString {
      text.forEachIndexed { index, digit ->
        when (index) {
          0 -> append("(")
          3 -> append(") ")
          6 -> append("-")
          8 -> append("-")
        }
        append(digit)
      }
    }

    return TransformedText(
      AnnotatedString(formatted),
      object : OffsetMapping {
        // The entry for the number of raw digits before the cursor gives its masked position; for
        // "9161234567" shown as "(916) 123-45-67", offset 4 maps to 7, just after "(916) 1".
        override fun originalToTransformed(offset: Int): Int = cursorOffsets[offset]
        // Counts the digits before the masked position, so any position inside ") " maps back to
        // raw offset 3.
        override fun transformedToOriginal(offset: Int): Int =
          formatted.take(offset).count { it in '0'..'9' }
      },
    )
  }
}
