/*
 * Draws the map selection label: a 19 dp pin icon, an 8 dp gap, and text that reads "Выбрать на
 * карте" until a point is selected and "Уточнить на карте" after that.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.ChatMeetingSelectLabel(selectedPoint: MutableState<ChatMeetingPoint?>) {
    // The null content description means accessibility services skip the icon.
    Icon(painterResource(R.drawable.kd_chat_pin), null, Modifier.size(19.dp))
    Spacer(Modifier.width(8.dp))
    Text(if (selectedPoint.value == null) "Выбрать на карте" else "Уточнить на карте")
}
