/*
 * Shows a prize wheel built from the JSON content of a NativeModel, spins it while a spin request
 * is in progress, and then reports the prize. Tapping the button clears the last outcome,
 * remembers the server result object seen so far, freezes the prize list and sets spinning before
 * it performs the spin action. A LaunchedEffect keyed on that flag and on the model's working,
 * result and error fields spins the wheel while work runs. It then accepts only a result object
 * newer than the remembered one and turns the wheel so the matching segment stops under the top
 * pointer. The remembered state then drives a result card, a dialog with a link that depends on
 * the prize kind, and a manual-check panel when no result arrives.
 */
package ru.syrarix.android

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The spin state lives in remember slots of this composable, so it survives recomposition but is
 * lost when the screen leaves composition.
 */
@Composable
fun FortuneScreen(model: NativeModel) {
    val entries = rows(model.content, "entries")
    val actions = rows(model.content, "actions")
    // When no action carries the spin name, the button is disabled and the status message falls
    // through to the availability branches.
    val spinAction = actions.firstOrNull { text(it, "action") == "fortune.spin" }
    // The angle only grows across spins and is never reset; the alignment math works on its value
    // modulo 360.
    val angle = remember { Animatable(0f) }
    var spinning by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    var showResult by remember { mutableStateOf(false) }
    // Once a result is accepted it is kept here, so an effect restart caused by a later key change
    // reuses it instead of looking for a new one.
    var confirmedWin by remember { mutableStateOf<JSONObject?>(null) }
    var missingResult by remember { mutableStateOf(false) }
    // Compared by reference, not by content, so a fresh object with the same fields as the old one
    // still counts as a new result.
    var previousServerResult by remember { mutableStateOf<JSONObject?>(null) }
    // Snapshot of the entries taken at tap time; while spinning, the wheel and list draw from it,
    // so a content refresh cannot shift the segment order mid-spin.
    var spinPrizes by remember { mutableStateOf(entries) }
    val displayedEntries = if (spinning) spinPrizes else entries
    // next_spin is compared with the current time in seconds; the default of 0 is always in the
    // past, so a missing value never reports a later spin.
    val nextSpinAt = model.content.optLong("next_spin", 0L)
    val nextSpinLater = nextSpinAt > System.currentTimeMillis() / 1000
    // An error with no accepted prize means the spin did not finish; an error after a prize was
    // accepted still reports the prize as received.
    val notFinished = model.error.isNotBlank() && confirmedWin == null
    val prizeReceived = model.error.isNotBlank() && confirmedWin != null
    // Branches are checked in order, so a running spin hides every error, and a missing result
    // outranks an error or loading.
    val message = when {
        spinning && confirmedWin != null -> "Показываем результат"
        spinning -> "Получаем результат"
        missingResult -> "Нужно проверить результат"
        prizeReceived -> "Приз получен"
        notFinished -> "Вращение не завершено"
        model.loading -> "Обновляем состояние"
        entries.isEmpty() -> "Пока нет доступных призов"
        spinAction != null -> "Вращение доступно"
        nextSpinLater -> "Следующее вращение позже"
        else -> "Вращение недоступно"
    }
    // Error colors go with the two failure messages, and primary colors mark an available spin
    // that is not running.
    val statusContainer = if (missingResult || notFinished) MaterialTheme.colorScheme.errorContainer
    else if (spinAction != null && !spinning) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.surfaceVariant
    val statusContent = if (missingResult || notFinished) MaterialTheme.colorScheme.onErrorContainer
    else if (spinAction != null && !spinning) MaterialTheme.colorScheme.onPrimaryContainer
    else MaterialTheme.colorScheme.onSurface
    // Any key change cancels the running block and starts it again, so the endless loop below ends
    // only when working, the result or the error changes.
    LaunchedEffect(spinning, model.working, model.fortuneResult, model.error) {
        // Setting spinning to false at the end restarts the effect, and this guard makes that
        // extra run do nothing.
        if (!spinning) return@LaunchedEffect
        if (model.working) {
            // Each pass adds a full turn over 1100 ms; when system animations are off, only the 50
            // ms delay runs, which keeps the loop from spinning without suspending.
            while (true) {
                if (ValueAnimator.areAnimatorsEnabled()) {
                    angle.animateTo(angle.value + 360f, tween(1_100, easing = LinearEasing))
                }
                delay(50)
            }
        }
        // Only a result object that differs from the one seen before the spin counts as new
        val finalResult = confirmedWin
            ?: model.fortuneResult?.takeIf { it !== previousServerResult }
                ?.let { JSONObject(it.toString()) }
                ?.also { confirmedWin = it }
        // Work has ended without a new result, so spinning stops; the missing-result panel is
        // raised only without an error, because an error already shows the unfinished message.
        if (finalResult == null) {
            spinning = false
            if (model.error.isBlank()) missingResult = true
            return@LaunchedEffect
        }
        // Matching uses prize_id when the entry has one and the title otherwise; zero or several
        // matches give -1, so the wheel does not move to a segment but the prize is still shown.
        val targetIndex = spinPrizes.indices.singleOrNull { index ->
            val entry = spinPrizes[index]
            if (entry.has("prize_id")) entry.optLong("prize_id") == finalResult.optLong("prize_id")
            else text(entry, "title") == text(finalResult, "title")
        } ?: -1
        if (targetIndex >= 0 && spinPrizes.isNotEmpty()) {
            val step = 360f / spinPrizes.size
            // Segment i starts at -90 + i*step + rotation, so this angle puts its middle under
            // the top pointer. With 4 prizes, step is 90 and index 1 gives 225; index 0 gives 315.
            val targetAngle = (360f - targetIndex * step - step / 2f) % 360f
            // This is the forward distance from the current position to the target, from 0 to
            // under 360. For example, angle 1000 is 280 mod 360; a target of 225 gives (225 - 280
            // + 360) % 360 = 305, and the animation ends at 1000 + 720 + 305 = 2025, which is 225
            // mod 360.
            val delta = ((targetAngle - angle.value % 360f) + 360f) % 360f
            // With animations off, the wheel jumps straight to the target; otherwise it makes two
            // extra turns and slows down as it lands.
            if (!ValueAnimator.areAnimatorsEnabled()) angle.snapTo(angle.value + delta)
            else angle.animateTo(angle.value + 720f + delta, tween(2_100, easing = FastOutSlowInEasing))
        }
        // The result and the dialog flag are set before spinning is cleared, so the card and the
        // dialog appear in the same frame the spin ends.
        result = finalResult
        showResult = true
        spinning = false
    }
    LazyColumn(
        contentPadding = navigationScreenPadding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(32.dp), tonalElevation = 3.dp) {
                Row(Modifier.padding(18.dp), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(Modifier.size(46.dp), shape = RoundedCornerShape(15.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("FortuneWheel") }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { Text("FortuneWheel", fontWeight = FontWeight.Bold); Text("Личное колесо удачи") }
                }
            }
        }
        // The value is copied to a local so it can be smart-cast, because the delegated state
        // property cannot be.
        val win = result
        // The card shows the last prize only when no spin is running, and tapping it opens the
        // dialog again.
        if (win != null && !spinning) item {
            Surface(onClick = { showResult = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) { Text(win.fortuneKind(), modifier = Modifier.padding(10.dp), fontWeight = FontWeight.Bold) }
                    Column {
                        Text(text(win, "title", "Приз"), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The wheel is left out entirely when there are no prizes, so the drawing code below
        // always has at least one segment.
        if (displayedEntries.isNotEmpty()) item {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(32.dp)).background(Color(0xFF211A25)).padding(15.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                    // Reading the animated value here makes the wheel redraw on every animation
                    // frame.
                    val rotation = angle.value
                    // Segment colors repeat every four prizes by index.
                    val colors = listOf(Color(0xFF421A44), Color(0xFF331947), Color(0xFF301249), Color(0xFF26103F))
                    Canvas(
                        Modifier.fillMaxWidth().aspectRatio(1f)
                            .semantics {
                                // Screen readers get the prize titles, because the segments
                                // themselves carry no text.
                                contentDescription = "Колесо удачи. Призы: ${displayedEntries.joinToString(", ") { text(it, "title", "Приз") }}"
                            }
                    ) {
                        val stroke = 1.dp.toPx()
                        drawArc(Color(0xFFFFE4EE), 0f, 360f, true, style = Stroke(stroke))
                        // The floor of 1 guards the division, although this branch already
                        // requires a non-empty list.
                        val count = displayedEntries.size.coerceAtLeast(1)
                        val sweep = 360f / count
                        // Segments are inset by 58 dp on each side, leaving a ring between them
                        // and the full-size outer circle drawn above.
                        val inner = 58.dp.toPx()
                        // Segment i starts at the top (-90 degrees) plus i sweeps plus the current
                        // rotation, and runs clockwise, which is what the target angle in the
                        // effect assumes.
                        displayedEntries.forEachIndexed { index, _ ->
                            drawArc(
                                color = colors[index % colors.size],
                                startAngle = -90f + index * sweep + rotation,
                                sweepAngle = sweep,
                                useCenter = true,
                                topLeft = Offset(inner, inner),
                                size = Size(size.width - inner * 2, size.height - inner * 2)
                            )
                            // Each segment is drawn a second time as an outline to separate
                            // neighboring wedges.
                            drawArc(Color(0xFFFFF0F5), -90f + index * sweep + rotation, sweep, true, topLeft = Offset(inner, inner), size = Size(size.width - inner * 2, size.height - inner * 2), style = Stroke(stroke))
                        }
                        if (spinning)
                            // During a spin, a translucent 30-degree wedge starts at the raw
                            // rotation angle and turns with the wheel.
                            drawArc(Color(0xFFF44B6B).copy(alpha = .35f), rotation, 30f, true, topLeft = Offset(inner, inner), size = Size(size.width - inner * 2, size.height - inner * 2))
                        // A short, thick arc is drawn 10 dp outside the canvas bounds near the
                        // top, as part of the pointer.
                        drawArc(Color(0xFFF44B6B), -86f, 24f, false, topLeft = Offset(-10.dp.toPx(), -10.dp.toPx()), size = Size(size.width + 20.dp.toPx(), size.height + 20.dp.toPx()), style = Stroke(5.dp.toPx(), cap = StrokeCap.Round))
                    }
                    // This marker sits at the top center, the position the landing angle targets.
                    Text("▼", color = Color(0xFFF44B6B), fontSize = 38.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopCenter).offset(y = (-10).dp))
                    // The hub matches the 58 dp inset and covers the point where all the segments
                    // meet.
                    Box(Modifier.size(58.dp).clip(RoundedCornerShape(38.dp)).background(MaterialTheme.colorScheme.background).border(3.dp, Color(0xFFF44B6B), RoundedCornerShape(38.dp)), contentAlignment = Alignment.Center) {
                        Text("★", color = Color(0xFFF44B6B), fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        item {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = statusContainer, contentColor = statusContent) {
                Text(
                    text = message,
                    modifier = Modifier.padding(14.dp),
                    textAlign = TextAlign.Center,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        item {
            // The previous result is captured before perform runs, so a result that existed before
            // the tap is not taken as this spin's outcome; spinning is set first so the effect
            // starts for this spin.
            Button(
                onClick = {
                    confirmedWin = null
                    missingResult = false
                    previousServerResult = model.fortuneResult
                    spinPrizes = entries
                    spinning = true
                    spinAction?.let(model::perform)
                },
                enabled = spinAction != null && !spinning,
                shape = RoundedCornerShape(999.dp)
            ) { Text(if (spinning) "Крутим..." else spinAction?.let { text(it, "title", "Крутить") } ?: "Вращение недоступно", color = Color.White, fontWeight = FontWeight.Bold) }
        }
        // The panel is shown only after a spin ended with no new result and no error.
        if (missingResult) item {
            // No action data is passed, so every button gets the orEmpty section fallback.
            ActionInfoPanel(
                title = "Результат вращения",
                text = "Колесо остановилось, но итог пока не подтверждён. Проверьте личный каталог или обновите состояние.",
                actions = listOf(
                    "workspace" to "Мои отчёты",
                    "workspace" to "Факты и проверки",
                    "refresh" to "Обновить состояние"
                ),
                status = "Ручная проверка",
                actionsData = emptyList(),
                onNavigate = model::navigate
            )
        }
        item { Text("Моё меню", fontSize = 17.sp, fontWeight = FontWeight.Bold) }
        item { Text("Мои призы", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        // The prize list uses the same source as the wheel, so it stays frozen during a spin too.
        itemsIndexed(displayedEntries) { _, entry ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("•", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(text(entry, "title", "Приз"), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The -1 default hides the counter when the key is missing; otherwise it shows
                // remaining out of total, such as 2/5.
                val remaining = entry.optInt("guaranteed_remaining", -1)
                if (remaining >= 0) Text("$remaining/${entry.optInt("guaranteed_count")}", fontSize = 13.sp)
            }
        }
    }
    if (showResult && result != null) {
        // The non-null assertion repeats the null check just above, because delegated state cannot
        // be smart-cast.
        val prize = result!!
        val kind = prize.fortuneKind()
        // Kind "kd" leads to the wallet and "vin_report" to the report library; every other kind,
        // including an empty or unknown one, falls through to the coupons section.
        val (target, actionText, helper) = if (kind == "kd")
            Triple(Destination("wallet"), "В кошелёк", "KD начислены в кошелёк.")
        else if (kind == "vin_report") {
            Triple(Destination("vin.library"), "В «Мои отчёты»", "Одна проверка добавлена в раздел «Мои отчёты».")
        } else
            Triple(Destination("workspace", "coupons"), "К купонам", "Купон сохранён в личном кабинете.")
        // Both buttons and an outside dismiss close the dialog, and only the confirm button also
        // navigates.
        AppAlertDialog(
            onDismissRequest = { showResult = false },
            icon = { Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer) { Text(kind) } },
            title = { Text("Ваш приз") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text(prize, "title", "Ваш приз"), color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
                    Text(helper, fontSize = 14.sp, lineHeight = 20.sp)
                }
            },
            confirmButton = { Button(onClick = { showResult = false; model.navigate(target) }, modifier = Modifier.heightIn(min = 48.dp)) { Text(actionText) } },
            dismissButton = { TextButton(onClick = { showResult = false }, modifier = Modifier.heightIn(min = 48.dp)) { Text("OK") } }
        )
    }
}

/**
 * A titled note with a status line and link buttons. Each action is (route, label); the entry of
 * actionsData at the same index, when it is an action object, gives the workspace section through
 * its data.section.
 */
@Composable
private fun ActionInfoPanel(
    title: String,
    text: String,
    actions: List<Pair<String, String>>,
    status: String,
    actionsData: List<Any?>,
    onNavigate: (Destination) -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(status, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(text, fontSize = 14.sp, lineHeight = 20.sp)
            // Actions and actionsData are matched by index; getOrNull lets the data list be
            // shorter, and a missing or non-object entry gives an empty section.
            actions.forEachIndexed { index, (route, label) ->
                val section = (actionsData.getOrNull(index) as? JSONObject)?.optJSONObject("data")?.text("section").orEmpty()
                TextButton(onClick = { onNavigate(Destination(route, section)) }) { Text(label) }
            }
        }
    }
}
