/*
 * Renders the body of the account sheet as one Compose column whose content is picked by the
 * AccountModel's current step. The steps are email entry, with extra fields when register is true,
 * code or password confirmation, password recovery, account restore, and the signed-in profile.
 * Email, name and the adult flag are caller-owned MutableState, so they outlive step changes.
 * Code, password, terms and captcha inputs are local remembered state that resets when their keys
 * change. Every action goes through model methods, and controls are disabled while model.busy is
 * set.
 */
package ru.syrarix.android

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Tighter spacing used only on the registration email step, the step with the most fields; every
 * other layout uses 11.dp.
 */
private val RegisterLiteGap = 6.dp

/**
 * register switches between sign-in and registration on the same steps, and a null onDismiss
 * removes the close button.
 */
@Composable
internal fun AccountScreenContent(
    register: Boolean,
    model: AccountModel,
    uriHandler: UriHandler,
    colors: ColorScheme,
    onDismiss: (() -> Unit)?,
    email: MutableState<String>,
    name: MutableState<String>,
    adult: MutableState<Boolean>,
) {
    // The gap is chosen per recomposition, so it shrinks as soon as the step is Email with
    // register set and widens again on any later step.
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(if (register && model.step == AccountStep.Email) RegisterLiteGap else 11.dp)) {
            // A saved credential outside the Profile step means sign-in is stored but no profile
            // is loaded yet; this panel then replaces the whole step switch.
            if (model.credential() != null && model.step != AccountStep.Profile) {
                Text("Вход сохранён на этом устройстве", style = MaterialTheme.typography.titleMedium)
                Text(if (model.busy) "Загружаем профиль…" else "Чтобы загрузить профиль, подключитесь к интернету.")
                // Retry is hidden while the profile is loading, to avoid overlapping requests.
                if (!model.busy) Button({ model.retryProfile() }) { Text("Попробовать ещё раз") }
                // This sign-out passes switchAccount = true, unlike the plain sign-outs on the
                // Restore and Profile steps.
                TextButton({ model.signOut(switchAccount = true) }) { Text("Выйти и сменить аккаунт") }
            } else when (model.step) {
                AccountStep.Email -> {
                    if (model.statusMessage.isNotBlank()) ProfileSuccess(model.statusMessage)
                    AccountTabs(model.mode, !model.busy, model::selectMode)
                    // Keyed to termsVersion, so a new terms version clears the acceptance and
                    // forces the box to be ticked again, while reloading the same version keeps
                    // it.
                    var confirmedTerms by remember(model.registration?.termsVersion) { mutableStateOf(false) }
                    // Keyed to the registration object itself, so any reload of the form clears
                    // the typed captcha answer.
                    var registrationCaptcha by remember(model.registration) { mutableStateOf("") }
                    // Only the trimmed address is validated, but the untrimmed email.value is what
                    // gets passed to the model.
                    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()
                    if (register) {
                        // Input beyond 100 characters is silently cut off, including pasted text;
                        // the email field below caps at 254.
                        AccountField(name.value, { name.value = it.take(100) }, "Как к вам обращаться", !model.busy, Icons.Outlined.Person)
                    }
                    AccountField(email.value, { email.value = it.take(254) }, "Электронная почта", !model.busy, Icons.Outlined.Email, KeyboardType.Email, "name@example.ru")
                    if (register) {
                        // No form and not busy means loading ended without one. While registration
                        // is null the terms box is disabled and captchaReady is false, so
                        // submission stays blocked.
                        if (model.registration == null && !model.busy) {
                            TextButton({ model.loadRegistration() }) { Text("Повторить загрузку") }
                        }
                        AccountCheck("Мне исполнилось 18 лет", adult.value, enabled = !model.busy, onCheckedChange = { adult.value = it })
                        AccountCheck("Принимаю условия использования", confirmedTerms, enabled = !model.busy && model.registration != null, onCheckedChange = { confirmedTerms = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                            TextButton({ uriHandler.openUri("https://classifieds.example/page.php?slug=terms") }) { Text("Условия") }
                            TextButton({ uriHandler.openUri("https://classifieds.example/page.php?slug=privacy") }) { Text("Конфиденциальность") }
                        }
                        // Captcha state is keyed to the loaded registration form
                        model.registration?.let { registration ->
                            key(registration) { RegistrationCaptcha(registration, registrationCaptcha, { registrationCaptcha = it }, model::loadRegistration, !model.busy) }
                        }
                    }
                    if (model.error.isNotEmpty()) AccountError(model.error)
                    // The provider name decides readiness: "yandex" needs any non-empty token and
                    // "local" needs exactly 5 characters, so "ab12" is not ready. "off" needs
                    // nothing, and any other provider, or a missing form, yields false.
                    val captchaReady = model.registration?.captcha?.optString("provider")?.let { provider ->
                        when (provider) {
                            "yandex" -> registrationCaptcha.isNotEmpty()
                            "local" -> registrationCaptcha.length == 5
                            "off" -> true
                            else -> false
                        }
                    } ?: false
                    // && binds tighter than ||, so sign-in needs only a valid email. Registration
                    // also needs a non-blank name, the adult flag, accepted terms and a ready
                    // captcha, for example a valid email with the adult flag unset stays disabled.
                    AccountButton(if (register) "Получить код" else "Получить код для входа", emailValid && (!register || name.value.isNotBlank() && adult.value && confirmedTerms && captchaReady), model.busy) {
                        if (register) model.register(email.value, name.value, registrationCaptcha, adult.value, confirmedTerms) else model.begin(email.value)
                    }
                    if (!register) TextButton({ uriHandler.openUri("https://classifieds.example/page.php?slug=privacy") }) { Text("Конфиденциальность") }
                }
                AccountStep.Code, AccountStep.Password -> {
                    // Entered value is reset when switching between code and password
                    key(model.step) {
                        // Both steps share one input, read as a password or as the emailed code
                        // depending on the step.
                        val password = model.step == AccountStep.Password
                        var value by remember { mutableStateOf("") }
                        Text(if (password) "Введите пароль аккаунта" else "Шесть цифр из письма", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        if (!password && model.sentTo.isNotBlank()) Text(model.sentTo, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        // The password is capped at 256 characters, while the code field receives
                        // the raw input unchanged.
                        if (password) AccountField(value, { value = it.take(256) }, "Дополнительный пароль", !model.busy, Icons.Outlined.Lock, KeyboardType.Password, password = true)
                        else AccountCodeField(value, { value = it }, !model.busy)
                        if (model.error.isNotEmpty()) AccountError(model.error)
                        // The button enables for any non-empty password but only at exactly six
                        // code characters. When register is set, its label wins over both sign-in
                        // labels.
                        AccountButton(if (register) "Создать аккаунт" else if (password) "Войти" else "Подтвердить код", if (password) value.isNotEmpty() else value.length == 6, model.busy) { model.confirm(value) }
                        // The same retry call is labelled as falling back to the email code on the
                        // password step and as resending on the code step.
                        TextButton({ model.retry() }, enabled = !model.busy) { Text(if (password) "Войти по коду из письма" else "Отправить код ещё раз") }
                        if (password) TextButton({ model.showPasswordRecovery(true) }, enabled = !model.busy) { Text("Забыли пароль?") }
                        if (register) Text("После регистрации номер телефона можно подтвердить в профиле.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                AccountStep.RecoverPassword -> {
                    // These values are remembered without a key, so they last while the step stays
                    // RecoverPassword and are dropped once this branch leaves composition.
                    var value by remember { mutableStateOf("") }
                    var newPassword by remember { mutableStateOf("") }
                    var repeatPassword by remember { mutableStateOf("") }
                    // Together with the 24-character minimum checked below, the backup code's
                    // accepted length is 24 to 27.
                    AccountField(value, { value = it.take(27) }, "Резервный код", !model.busy, Icons.Outlined.Lock, KeyboardType.Ascii, password = true)
                    AccountField(newPassword, { newPassword = it.take(128) }, "Новый пароль", !model.busy, Icons.Outlined.Lock, KeyboardType.Password, password = true)
                    AccountField(repeatPassword, { repeatPassword = it.take(128) }, "Повторите пароль", !model.busy, Icons.Outlined.Lock, KeyboardType.Password, password = true)
                    ProfileCaption("Минимум 12 символов, используйте как минимум три вида из букв в разных регистрах, цифр и спецсимволов.")
                    if (model.error.isNotEmpty()) AccountError(model.error)
                    // Only length and equality are checked here. A 12-character password typed
                    // identically twice enables the button, and all three values are handed to the
                    // model.
                    AccountButton("Заменить пароль", value.length >= 24 && newPassword.length >= 12 && newPassword == repeatPassword, model.busy) { model.recoverPassword(value, newPassword, repeatPassword) }
                    TextButton({ model.showPasswordRecovery(false) }, enabled = !model.busy) { Text("Назад к коду из письма") }
                }
                AccountStep.Restore -> {
                    // restoreDeadline is inserted as the model formats it, with no conversion
                    // here.
                    Text("Успейте до ${model.restoreDeadline}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("Профиль и объявления скрыты. После этой даты начнётся окончательное удаление.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    if (model.error.isNotEmpty()) AccountError(model.error)
                    // Restoring requires no input, so the button is enabled unless the model is
                    // busy.
                    AccountButton("Восстановить аккаунт", true, model.busy) { model.restore() }
                    TextButton({ model.signOut() }, enabled = !model.busy) { Text("Выйти") }
                }
                // When profile is null this step shows nothing but the optional close button.
                AccountStep.Profile -> model.profile?.let { profile ->
                    Text(profile.name, style = MaterialTheme.typography.headlineSmall)
                    Text(profile.email, color = colors.onSurfaceVariant)
                    if (profile.verified) Text("Электронная почта подтверждена")
                    TextButton({ model.signOut() }, enabled = !model.busy) { Text("Выйти") }
                }
            }
            // The close button follows whichever branch was drawn, centred, and is absent when
            // onDismiss is null.
            onDismiss?.let { TextButton(it, Modifier.align(Alignment.CenterHorizontally)) { Text("Закрыть") } }
    }
}
