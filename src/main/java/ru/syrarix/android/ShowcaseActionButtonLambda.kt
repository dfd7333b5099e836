package ru.syrarix.android

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.TooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Round action button used as a tooltip anchor: a long press shows [tooltip],
 * a click dismisses it and runs [onClick].
 */
internal class ShowcaseActionButtonLambda(
  private val interactions: MutableInteractionSource,
  private val enabled: Boolean,
  private val coroutineScope: CoroutineScope,
  private val tooltip: TooltipState,
  private val onClick: () -> Unit,
  private val background: Color,
  private val icon: Painter,
  private val label: String,
  private val foreground: Color,
  ) {
  /**
   * The operator lets a caller render an instance as `button()`. It draws a 48dp circular touch
   * target holding a 38dp rounded-square badge with the icon.
   */
  @Composable
  operator fun invoke() {
        // The clip comes before `combinedClickable`, so the ripple from `LocalIndication` stays
        // inside the circle. When `enabled` is false, neither the click nor the long press fires.
        // A click calls the non-suspending `tooltip.dismiss()` first, so an open tooltip closes
        // before the caller's `onClick` runs.
        Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .combinedClickable(
                            interactionSource = interactions,
                            indication = LocalIndication.current,
                            enabled = enabled,
                            role = Role.Button,
                            onLongClickLabel = "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0443",
                            onLongClick = {
        coroutineScope.launch {
            // `TooltipState.show()` is a suspend function, so it runs in the given
            // `coroutineScope` rather than inside the non-suspending long-click callback.
            tooltip.show()
        }
    },
                            onClick = {
        tooltip.dismiss()
        onClick()
    },
                        ),
        ) {
            // The 38dp inner box leaves a 5dp ring on each side, since (48 − 38) / 2 = 5, so the
            // pressed area is larger than the visible badge.
            Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(38.dp)
                        .background(background, RoundedCornerShape(12.dp)),
            ) {
                // The tint alpha is 1.0 when enabled and 0.38 when disabled. `label` becomes the
                // icon's content description for accessibility services.
                Icon(
                        painter = icon,
                        contentDescription = label,
                        tint = foreground.copy(alpha = if (enabled) 1.0f else 0.38f),
                        modifier = Modifier.size(21.dp),
                )
            }
        }
  }
}
