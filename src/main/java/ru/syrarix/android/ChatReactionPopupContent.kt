/*
 * Renders the quick-reaction bar as wrapping emoji tiles, one per option, each tinted when the
 * row's reactions JSON has mine true for that emoji. A single infinite transition feeds one shared
 * 0..1 phase to every tile, and taps reach onReaction through ChatReactionPopupItem.
 */
package ru.syrarix.android

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Смайл-панель быстрых реакций в окне действий над сообщением.
@Composable internal fun ChatReactionPopupContent(room:Int, perRow:Int, options:List<String>, row:JSONObject, colors:ColorScheme, enabled:Boolean, onReaction:(String)->Unit) {
    // The width cap is room plus 12 dp, which covers the 6 dp horizontal padding on each side;
    // perRow bounds the tiles on each line.
    FlowRow(Modifier.widthIn(max=room.dp+12.dp).padding(horizontal=6.dp,vertical=3.dp), maxItemsInEachRow=perRow) {
        val transition=rememberInfiniteTransition("Анимация панели реакций")
        // This 1850 ms linear loop is created once, so every tile reads the same phase.
        val phase=transition.animateFloat(0f,1f,infiniteRepeatable(tween(1850,easing=LinearEasing)),label="Цикл реакций")
        // A missing reactions object or emoji entry yields mine false, so the tile gets the menu
        // color.
        options.forEachIndexed { index,emoji -> val mine=row.optJSONObject("reactions")?.optJSONObject(emoji)?.optBoolean("mine")==true
        Surface(shape=MaterialTheme.shapes.medium,color=if(mine) colors.secondaryContainer else appMenuColor()) { ChatReactionPopupItem(enabled,onReaction,mine,emoji,phase,index)() } } }
}
