/*
 * Draws a compact, bordered single-line text input on top of BasicTextField. The caller owns the
 * text through value and onValueChange, and the component itself only remembers whether it has
 * focus. That focus flag, set by onFocusChanged, picks the border color, and leadingIcon changes
 * both the corner radius and the unfocused border color. The decoration row places an optional
 * icon, then the placeholder layered under the inner field, then a trailing area that is the
 * caller's slot, a search button or plain padding.
 */
package ru.syrarix.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Single-line text field with an optional search icon and a trailing slot; the IME Search key and
 * the search button both call onSearch, and neither appears while onSearch is null. With autoFocus the
 * field takes focus when it first appears.
 */
@Composable
fun CompactSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: Boolean = true,
    enabled: Boolean = true,
    onSearch: (() -> Unit)? = null,
    autoFocus: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The same shape is used by clip and by border, so the background and the outline share the
    // same corners: 15dp with the icon, 12dp without.
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(if (leadingIcon) 15.dp else 12.dp)
    // Held with remember, so the flag survives recomposition and is updated only by the
    // onFocusChanged callback below.
    var focused by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // A focused field always gets primary; an unfocused one gets outline when the icon is shown
    // and outlineVariant when it is not.
    val resolvedBorderColor = if (leadingIcon) {
        if (focused) colorScheme.primary else colorScheme.outline
    } else {
        if (focused) colorScheme.primary else colorScheme.outlineVariant
    }
    // The placeholder reuses this style, so its glyphs line up with the typed text.
    val textStyle = MaterialTheme.typography.bodyMedium.copy(color = colorScheme.onSurface)
    // Remembered so that the requester attached through the focusRequester modifier stays the same
    // object across recompositions.
    val focusRequester = androidx.compose.runtime.remember { FocusRequester() }
    // Keyed on Unit, so it runs once when this call enters composition, not on each recomposition;
    // it starts after the composition that attached the requester.
    if (autoFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // In the modifier chain, clip comes before background so the fill is rounded, and the border
    // is drawn last, on top of the fill.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(colorScheme.primary),
        keyboardOptions = if (onSearch != null) KeyboardOptions(imeAction = ImeAction.Search) else KeyboardOptions.Default,
        keyboardActions = if (onSearch != null) KeyboardActions(onSearch = { onSearch() }) else KeyboardActions.Default,
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(colorScheme.surface)
            .border(1.dp, resolvedBorderColor, shape),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 12dp start padding of the row applies whether or not the icon and its 10dp
                // gap are shown.
                if (leadingIcon) {
                    Icon(
                        imageVector = Icons.Outlined.Search,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = colorScheme.onSurfaceVariant,
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                }
                // weight(1f) gives the text area whatever width is left after the icon and the
                // trailing content are measured, so long text is cut here rather than pushing the
                // button out.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 6.dp),
                ) {
                    // Drawn before innerTextField, so the field sits above it in the Box; any
                    // character, even a space, hides it.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorScheme.onSurfaceVariant,
                            style = textStyle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    innerTextField()
                }
                // A trailing slot replaces the search button, but the IME Search action still
                // calls onSearch when both are given.
                if (trailing != null) {
                    trailing()
                } else if (onSearch != null) {
                    // 48dp matches the row's minimum height, so the button fills the full height.
                    androidx.compose.material3.IconButton(
                        onClick = onSearch,
                        enabled = enabled,
                        modifier = Modifier.size(48.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Search,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colorScheme.onSurface,
                        )
                    }
                } else {
                    // Mirrors the 12dp start padding when nothing trails the text.
                    Spacer(modifier = Modifier.width(12.dp))
                }
            }
        },
    )
}
