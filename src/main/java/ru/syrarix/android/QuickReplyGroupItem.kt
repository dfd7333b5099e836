/*
 * Renders one quick-reply group as a list item: a header row with the group's icon and title, then
 * a card holding that group's replies. The instance captures the group list, theme colors,
 * typography and input state once, and invoke is then called per index, so i must be a valid index
 * into items.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class QuickReplyGroupItem(
  private val items: List<QuickReplyGroup>,
  private val colors: ColorScheme,
  private val typography: Typography,
  private val enabled: Boolean,
  private val remainingCharacters: Int,
  private val onChoose: (QuickReply) -> Unit,
) {
  @Composable
  public fun invoke(scope: LazyItemScope, i: Int) {
    val group = items[i]
    // The 6 dp spacing separates the header row from the card below it.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Row(
          modifier = Modifier.padding(horizontal = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon has a null content description, so only the title text is announced for the
        // header.
        Icon(
            painter = painterResource(id = group.icon),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.primary,
        )
        // Heading semantics let accessibility services jump between group titles.
        Text(
            text = group.title,
            modifier = Modifier.semantics { heading() },
            color = colors.onSurfaceVariant,
            style = typography.labelLarge,
        )
      }
      QuickReplyCard {
        // The enabled flag, remaining character count and onChoose callback are forwarded
        // unchanged, so every group shares the same input state.
        QuickReplyGroupCardContent(
            group = group,
            enabled = enabled,
            remainingCharacters = remainingCharacters,
            onChoose = onChoose,
        )
      }
    }
  }
}
