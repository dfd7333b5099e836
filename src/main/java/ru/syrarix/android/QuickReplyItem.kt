/*
 * Renders the quick reply at a given index inside a card, forwarding the shared enabled flag,
 * remaining character count and choose and edit callbacks captured at construction. The index must
 * lie within items.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class QuickReplyItem(
  private val items: List<QuickReply>,
  private val enabled: Boolean,
  private val remainingCharacters: Int,
  private val onChoose: (QuickReply) -> Unit,
  private val onEdit: (QuickReply) -> Unit,
) {
  @Composable
  public fun invoke(scope: LazyItemScope, i: Int) {
    val quickReply = items[i]
    QuickReplyCard {
      QuickReplyCardContent(
          quickReply = quickReply,
          enabled = enabled,
          remainingCharacters = remainingCharacters,
          onChoose = onChoose,
          onEdit = onEdit,
      )
    }
  }
}
