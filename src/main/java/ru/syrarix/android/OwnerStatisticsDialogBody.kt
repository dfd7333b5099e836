/*
 * Renders the body of a listing-statistics dialog purely from state holders handed in by the
 * caller. The body shows an error with retry and reset buttons, a progress bar while no report is
 * loaded, or, once loaded, the metrics summary, the period button, metric chips, a chart and an
 * optional per-day table. Its buttons only write into the shared states (a retry counter, the
 * dates, flags), so the actual loading is left to whatever observes those states.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Each entry of metrics pairs a metric key with its chip label. metricState must hold one of those
 * keys, or the chart lookup in invoke throws.
 */
internal class OwnerStatisticsDialogBody(private val title: String, private val fromState: MutableState<String?>, private val toState: MutableState<String?>, private val metricState: MutableState<String>, private val metrics: List<Pair<String,String>>, private val showTableState: MutableState<Boolean>, private val reportState: MutableState<JSONObject?>, private val errorState: MutableState<String>, private val retryState: MutableIntState, private val chooseDatesState: MutableState<Boolean>) {
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text(title, fontWeight = FontWeight.SemiBold)
      val report = reportState.value
      val error = errorState.value
      // An error takes precedence over any report. Retry does no loading itself: it bumps the
      // counter, say from 0 to 1, so an observer of that counter can reload. Reset clears both
      // ends of the period to null.
      if (error.isNotEmpty()) { Text(error, color = MaterialTheme.colorScheme.error); TextButton(onClick = { retryState.intValue = retryState.intValue + 1 }) { ownerListingCardRetryLabel() }; TextButton(onClick = { fromState.value = null; toState.value = null }) { ownerListingCardDatesLabel() } }
      else if (report == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      else {
        // The summary block appears only when the report contains a "stats" object.
        report.optJSONObject("stats")?.let { OwnerListingMetrics(it) }
        OutlinedButton(onClick = { chooseDatesState.value = true }, modifier = Modifier.fillMaxWidth()) { ownerStatisticsOutlinedLabel(report) }
        // Chip keys serve as LazyRow item keys, so two metrics with the same key would make the
        // row fail.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(metrics, key = { it.first }) { (key, label) -> ownerStatisticsMetricItem(key, metricState, label) } }
        val days = report.rows("days")
        // first throws NoSuchElementException when the chosen metric key is absent from metrics.
        OwnerStatisticsChart(days, metricState.value, metrics.first { it.first == metricState.value }.second)
        TextButton(onClick = { showTableState.value = !showTableState.value }) { ownerStatisticsTableToggleLabel(showTableState) }
        if (showTableState.value) {
          // The header order matches the order of the cells built for each day below.
          OwnerStatisticsRow(listOf("Дата", "Просм.", "Телефон", "В избр."))
          HorizontalDivider()
          days.forEach { day -> OwnerStatisticsRow(listOf(day.text("date").toShortDate(), day.text("views"), day.text("contact"), day.text("favorite"))) }
        }
      }
    }
  }
}

@Composable
internal fun ownerListingCardRetryLabel() {
  // Label of the error-state button that bumps the retry counter.
  Text("Повторить")
}

// The dates button of the error state clears the chosen period.
@Composable
internal fun ownerListingCardDatesLabel() {
  Text("Сбросить")
}

// The period of the loaded report, which the button lets the user change.
@Composable
internal fun ownerStatisticsOutlinedLabel(report: JSONObject) {
  Text("Период: ${report.text("from").toShortDate()} - ${report.text("to").toShortDate()}")
}

// One metric chip; choosing it charts that metric.
@Composable
internal fun ownerStatisticsMetricItem(key: String, metricState: MutableState<String>, label: String) {
  FilterChip(selected = metricState.value == key, onClick = { metricState.value = key }, label = { Text(label) })
}

@Composable
internal fun ownerStatisticsTableToggleLabel(showTableState: MutableState<Boolean>) {
  // The label reads the same flag the button flips, so it always names the action the next click
  // performs.
  Text(if (showTableState.value) "Скрыть по дням" else "По дням")
}

