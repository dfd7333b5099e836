/*
 * Builds the personal wallet payments screen, the navigation destination that opens it, and the
 * cards for age confirmation, the top-up form and a single payment. WalletPaymentsScreen reads its
 * content and destination params from NativeModel. It shows either the current order's checkout or
 * the payment status and history list. Row taps and the return-from-checkout refresh go to
 * model.walletPayment, while the cards report through callbacks. Outgoing links are filtered by
 * paymentLink and opened through one callback that turns failures into an on-screen notice.
 */
package ru.syrarix.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.net.URI
import org.json.JSONObject

/**
 * Returns a Uri only for an https URL with a non-blank host, no user info and no explicit port.
 * When hosts is non-empty, the host must also be listed. A parse exception from URI is caught by
 * runCatching and also gives null.
 */
internal fun paymentLink(value: String, hosts: Set<String> = emptySet()): Uri? = runCatching {
    val link = URI(value)
    val host = link.host
    if (link.scheme != "https" || host.isNullOrBlank() || link.userInfo != null || link.port != -1 || hosts.isNotEmpty() && host !in hosts) null
    else Uri.parse(value)
}.getOrNull()

/**
 * The params string is the JSON the screen reads back: "scope" is always "personal", "order" is
 * added only when non-blank, and "history" is added as "1" only in history mode.
 */
fun paymentPage(order: String = "", historyOnly: Boolean = false): Destination = Destination(
    "wallet.payments",
    params = JSONObject().put("scope", "personal").also {
        if (order.isNotBlank()) it.put("order", order)
        if (historyOnly) it.put("history", "1")
    }.toString(),
)

@Composable
fun WalletPaymentsScreen(model: NativeModel, foreground: Boolean) {
    val content = model.content
    // Any scope other than "personal" renders nothing at all.
    if (content.text("scope") != "personal") return
    val order = content.optJSONObject("order")
    // History mode comes from the destination params written by paymentPage, not from the loaded
    // content.
    val historyOnly = JSONObject(model.destination.params).optString("history") == "1"
    val context = LocalContext.current
    val linkError = remember { mutableStateOf("") }
    // Delegating to linkError lets the remembered open lambda write the notice through the same
    // state object that later recomposes the list.
    var launchNotice by linkError
    // Both flags are keyed on the order id, so switching to another order resets them to false,
    // and rememberSaveable keeps them across recreation.
    val openedId = rememberSaveable(order?.text("id")) { mutableStateOf(false) }
    val checkoutInBrowser = rememberSaveable(order?.text("id")) { mutableStateOf(false) }
    // After checkout was opened, leaving the app and coming back refreshes the payment.
    LaunchedEffect(foreground, openedId.value, model.working) {
        // Nothing happens until a checkout link has actually been opened and openedId was set.
        if (!openedId.value) return@LaunchedEffect
        // Going to the background marks that the checkout left the app. Only a later return to the
        // foreground, once the model is idle, clears both flags and refreshes. Because
        // model.working is a key, a refresh blocked by work runs when the work ends.
        if (!foreground) checkoutInBrowser.value = true
        else if (checkoutInBrowser.value && !model.working) {
            openedId.value = false; checkoutInBrowser.value = false
            model.walletPayment("refresh")
        }
    }
    // Clears any old notice first, then reports through the return value whether an activity was
    // started. A null link covers URLs that paymentLink rejected.
    val open: (Uri?) -> Boolean = remember(context) {
        { link: Uri? ->
            launchNotice = ""
            if (link == null) {
                launchNotice = "Не удалось открыть ссылку."
                false
            } else try {
                context.startActivity(Intent(Intent.ACTION_VIEW, link))
                true
            } catch (_: ActivityNotFoundException) {
                launchNotice = "На устройстве не найден браузер."
                false
            }
        }
    }
    // The heading always comes first. The link notice shows only while launchNotice is non-blank,
    // and the rest depends on whether an order is present.
    LazyColumn(contentPadding = navigationScreenPadding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { WalletPaymentsHeading(historyOnly)(this) }
        if (launchNotice.isNotBlank()) item { WalletPaymentsLinkError(linkError)(this) }
        // An order in content replaces the whole status and history section with its checkout.
        if (order != null) {
            item { WalletPaymentsCheckout(model, order, open, openedId)(this) }
        } else {
        // The status block appears outside history mode. The empty-state title appears in history
        // mode only after loading has finished with no rows.
        if (!historyOnly) item { WalletPaymentsStatus(content, model, open)(this) }
        if (historyOnly && content.rows().isEmpty() && !model.loading)
            item { Text("Платежей пока нет", style = MaterialTheme.typography.titleMedium) }
        if (!historyOnly && content.rows().isNotEmpty())
            item { Text("Можно открыть блок «История платежей» ниже.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Rows are keyed by their id text, so ids must be unique within rows, because LazyColumn
        // rejects repeated keys. Tapping a row sends "select" with that id and is disabled while
        // the model is working. The supporting line reads like "500 ₽ • 50 KD • " followed by
        // created_at.
        items(content.rows(), { it.text("id") }) { payment ->
            ListItem(
                modifier = Modifier.fillMaxWidth().clickable(!model.working) { model.walletPayment("select", JSONObject().put("id", payment.text("id"))) },
                headlineContent = { Text("Платёж №${payment.optLong("number")}") },
                supportingContent = { Text(listOf(payment.text("amount") + " ₽", payment.optInt("kd").toString() + " KD", payment.text("created_at")).joinToString(" • ")) },
                trailingContent = { Text(payment.text("status")) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
        }
    }
}

/**
 * Shows an "18+" badge with an explanation and a full-width button that calls onConfirm. The
 * caller decides whether the button is enabled.
 */
@Composable
internal fun WalletAgeCard(enabled: Boolean, onConfirm: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    OutlinedCard(Modifier.fillMaxWidth(), MaterialTheme.shapes.large,
        CardDefaults.outlinedCardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.outlineVariant)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(14.dp), color = colors.primaryContainer,
                    contentColor = colors.onPrimaryContainer) {
                    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                        Text("18+", fontWeight = FontWeight.SemiBold, style = typography.labelLarge)
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Подтверждение возраста", style = typography.titleMedium,
                        fontWeight = FontWeight.SemiBold)
                    Text("Для пополнения кошелька подтвердите, что вам исполнилось 18 лет.",
                        color = colors.onSurfaceVariant, style = typography.bodySmall)
                }
            }
            Button(onConfirm, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) {
                Text("Мне 18 лет")
            }
        }
    }
}

@Composable
internal fun WalletPaymentForm(
    offer: JSONObject, busy: Boolean,
    onOffer: () -> Unit,
    onCreate: (JSONObject) -> Unit,
) {
    var amount by rememberSaveable { mutableStateOf("") }
    val quote = offer.text("quote")
    // Consent is keyed on the offer's quote, so a new quote clears the checkbox and the user must
    // agree again.
    var agreed by rememberSaveable(quote) { mutableStateOf(false) }
    val mode = offer.text("mode")
    val min = offer.optInt("min")
    val max = offer.optInt("max")
    val rubles = amount.toIntOrNull()
    // toIntOrNull yields null for an empty field, and a null amount is never in range. If min and
    // max are missing, optInt gives 0..0, which no input can match because leading zeros are
    // stripped.
    val amountOk = rubles in min..max
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("ЮKassa", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            if (mode == "demo") Text("Демо. Списание и начисление KD не выполняются.")
            if (mode == "test") Text("Тестовый магазин. Настоящие KD не начисляются.")
            // The input filter keeps digits only, strips leading zeros and caps the length at
            // seven. For example, "00 1a2" becomes "12", and "0" becomes empty. Seven digits stay
            // within Int, so toIntOrNull does not overflow.
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it.filter { c -> c in '0'..'9' }.trimStart('0').take(7) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Сумма, ₽") },
                supportingText = { WalletPaymentAmountText(amountOk, rubles, offer, min, max)() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            TextButton(onOffer, enabled = !busy) { Text("Публичная оферта") }
            // The whole row toggles consent and keeps a 48dp touch target.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
                    agreed, enabled = !busy, role = Role.Checkbox) { agreed = it },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so that the row's toggleable handles the taps and the
                // checkbox is only visual.
                Checkbox(agreed, null, Modifier.padding(horizontal = 12.dp), enabled = !busy)
                Text("Принимаю условия пополнения")
            }
            // The amount is sent as the filtered string, together with the current quote, explicit
            // consent and a person payer kind. The button stays disabled until the amount is in
            // range, consent is given and the form is not busy.
            Button(
                { onCreate(JSONObject().put("amount", amount).put("quote", offer.text("quote"))
                    .put("consent", true).put("payer_kind", "person")) },
                Modifier.fillMaxWidth(), enabled = !busy && amountOk && agreed,
            ) { Text(if (mode == "demo") "Создать демо-платёж" else "Создать платёж") }
        }
    }
}

/**
 * Shows one payment with its amount, credited KD and status, plus the actions its state allows.
 * Actions go through onAction with a reply callback; demo actions and refresh pass an empty
 * callback.
 */
@Composable
internal fun WalletPaymentDetails(
    payment: JSONObject,
    busy: Boolean,
    onAction: (String, JSONObject, (JSONObject) -> Unit) -> Unit,
    openUrl: (Uri?) -> Boolean,
    onCheckout: (String) -> Unit,
) {
    // Only the "created" and "pending" states count as unpaid and show action buttons.
    val pending = payment.text("state") in setOf("created", "pending")
    val demo = payment.text("mode") == "demo"
    val test = payment.text("mode") == "test"
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Оплата №${payment.optLong("number")}", style = MaterialTheme.typography.titleMedium)
            Text("${payment.text("amount")} ₽ → ${payment.optInt("kd")} KD", style = MaterialTheme.typography.headlineSmall)
            Text(payment.text("status"), fontWeight = FontWeight.SemiBold)
            if (demo) {
                Text("Демо. Баланс KD не меняется.")
                // Demo payments can be finished or cancelled only while unpaid; a demo payment
                // never shows the checkout button.
                if (pending) Button({ onAction("demo_success", JSONObject()) {} }, enabled = !busy) { Text("Завершить демо-платёж") }
                if (pending) OutlinedButton({ onAction("demo_cancel", JSONObject()) {} }, enabled = !busy) { Text("Отменить неоплаченный платёж") }
            } else if (pending) {
                Text(if (test) "Тестовый платёж. Баланс KD не меняется." else "KD зачислятся после подтверждения оплаты ЮKassa.")
                // Asks for a checkout link and passes it to onCheckout only when the reply holds a
                // non-blank checkout_url.
                Button({
                    onAction("checkout", JSONObject()) { reply ->
                        val link = reply.text("checkout_url")
                        if (link.isNotBlank()) onCheckout(link)
                    }
                }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Продолжить оплату") }
                OutlinedButton({ onAction("refresh", JSONObject()) {} }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Обновить статус") }
            }
            // Any other receipt_state, including an empty one, shows no receipt line. An issued
            // receipt with an unusable URL reaches openUrl as null.
            when (payment.text("receipt_state")) {
                "pending" -> Text("Чек появится в этой оплате после оформления.")
                "review" -> Text("Платёж на сверке. При обращении в поддержку укажите номер оплаты.")
                "issued" -> TextButton({ openUrl(paymentLink(payment.text("receipt_url"))) }) { Text("Чек") }
            }
        }
    }
}
