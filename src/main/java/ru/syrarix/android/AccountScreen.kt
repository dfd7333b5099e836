/*
 * Builds the account screen: a step-by-step sign-in and registration flow driven by AccountModel,
 * plus a profile view once signed in. AccountScreen reads model.step and model.mode on every
 * recomposition. It shows a banner for the current step and a card whose form is chosen per step
 * inside AnimatedContent. Buttons call model methods, and the model then moves to another step.
 * Typed email, code, consent and the sign-out dialog flag live in local remembered state. The
 * name, adult and email states are handed to AccountScreenContent for the steps it draws. Small
 * shared widgets (tabs, field, checkbox row, six-digit code field, button and error banner) are
 * defined below and reused by both.
 */
package ru.syrarix.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Entry point of the account flow. The model defaults to the one viewModel() returns for the
 * current owner, so it outlives this composable. The modifier goes on the outer scrolling Box. A
 * null onClose makes the profile's close button do nothing.
 */
@Composable
fun AccountScreen(
    model: AccountModel = viewModel(),
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
) {
    // These values are local and reset whenever the screen leaves composition.
    val emailState = remember { mutableStateOf("") }
    // Delegates to emailState, so the login form and AccountScreenContent read and write one
    // shared value.
    var email by emailState
    // Holds the code field's digits; it is only cleared by the two buttons that call
    // model.restart().
    var code by remember { mutableStateOf("") }
    // Consent checkbox state; the login form's continue button stays disabled until it is true.
    var legalAccepted by remember { mutableStateOf(false) }
    // Shared with AccountScreenContent, which draws the steps this screen has no form for.
    val name = remember { mutableStateOf("") }
    // Passed as a state object, unread here, so AccountScreenContent can change it and keep the
    // value across step changes.
    val adult = remember { mutableStateOf(false) }
    // When true, the profile branch shows the sign-out confirmation dialog.
    var confirmSignOut by remember { mutableStateOf(false) }
    // Captured by the terms link and passed on to AccountScreenContent for its own links.
    val uriHandler = LocalUriHandler.current
    val scrollState = rememberScrollState()

    // Keyed on the model instance, so open() runs once when the screen enters composition and
    // again only if a different model is passed.
    LaunchedEffect(model) {
        model.open()
    }
    // Any change of step or mode jumps the scroll back to the top, so a new form never appears
    // scrolled halfway. It also runs on first composition, when the position is already zero.
    LaunchedEffect(model.step, model.mode) {
        scrollState.scrollTo(0)
    }

    val colors = MaterialTheme.colorScheme
    // verticalScroll comes before padding, so the padding lies inside the scrolled content. The
    // extra bottom padding from LocalBottomNavigationOverlap keeps the last control from ending up
    // under the bottom navigation.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        colors.surfaceVariant.copy(alpha = 0.65f),
                        colors.background,
                    )
                )
            )
            .verticalScroll(scrollState)
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 18.dp + LocalBottomNavigationOverlap.current),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Caps the form at 490dp; on wider screens the Box's TopCenter alignment centres it.
        Column(
            modifier = Modifier
                .widthIn(max = 490.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Read once per recomposition; the button labels and AccountScreenContent calls below
            // all capture this value.
            val isRegister = model.mode == AccountMode.Register
            // The profile step has no banner; every other step gets one from AccountHero.
            if (model.step != AccountStep.Profile) {
                AccountHero(step = model.step, isRegister = isRegister)
            }

            Surface(
                shape = RoundedCornerShape(28.dp),
                color = colors.surface,
                border = BorderStroke(1.dp, colors.outlineVariant),
            ) {
                Column(
                    Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Profile steps out early through return@Column, so neither AnimatedContent
                    // nor the error banner below is composed for it.
                    if (model.step == AccountStep.Profile) {
                        AccountProfile(
                            model = model,
                            onSignOut = { confirmSignOut = true },
                            onClose = { onClose?.invoke() },
                        )
                        // Confirming first hides the dialog and then calls logout(); dismissing,
                        // tapping outside or the stay button only hides it.
                        if (confirmSignOut) AlertDialog(
                            onDismissRequest = { confirmSignOut = false },
                            confirmButton = { TextButton({ confirmSignOut = false; model.logout() }) { Text("Выйти") } },
                            dismissButton = { TextButton({ confirmSignOut = false }) { Text("Остаться") } },
                            title = { Text("Выйти из аккаунта?") },
                            text = { Text("Локальные черновики и настройки останутся на устройстве.") },
                        )
                        return@Column
                    }

                    // Keyed on step alone, so switching between login and registration swaps
                    // content without an animation. The content lambda uses its own step
                    // parameter, not model.step, so the outgoing form keeps drawing its old step
                    // while it fades out.
                    AnimatedContent(
                        targetState = model.step,
                        transitionSpec = {
                            fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 12 } togetherWith
                                fadeOut(tween(120)) + slideOutVertically(tween(180)) { -it / 12 }
                        },
                        label = "account_step",
                    ) { step ->
                        when (step) {
                            // Draws nothing; the profile is handled by the early return above and
                            // never reaches this branch.
                            AccountStep.Profile -> Unit
                            // Registration, or any state where credential() is non-null, hands the
                            // Email step to AccountScreenContent. Only a plain login with no
                            // credential uses the inline form below.
                            AccountStep.Email -> if (isRegister || model.credential() != null) {
                                AccountScreenContent(isRegister, model, uriHandler, colors, onClose, emailState, name, adult)
                            } else Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The server's answer to a password recovery is shown above the form.
                                if (model.statusMessage.isNotBlank()) ProfileSuccess(model.statusMessage)
                                // Disabled while the model is busy, so the mode can't be switched
                                // during a request.
                                AccountTabs(
                                    mode = model.mode,
                                    enabled = !model.busy,
                                    onModeChange = { model.selectMode(it) },
                                )
                                // Writes to the shared email state; the value is passed to begin()
                                // exactly as typed, without trimming.
                                AccountField(
                                    value = email,
                                    onValueChange = { email = it },
                                    label = "Email",
                                    enabled = !model.busy,
                                    icon = Icons.Outlined.Email,
                                    keyboardType = KeyboardType.Email,
                                )
                                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    AccountCheck(
                                        text = "Принимаю условия использования и политику конфиденциальности Syrarix",
                                        checked = legalAccepted,
                                        enabled = !model.busy,
                                        onCheckedChange = { legalAccepted = it },
                                    )
                                    // Whatever openUri throws, for example when nothing on the
                                    // device can open the link, is caught and dropped, so the tap
                                    // just does nothing.
                                    TextButton(
                                        onClick = { runCatching { uriHandler.openUri(SyrarixLegalUrl) } },
                                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                                        modifier = Modifier.padding(start = 44.dp),
                                    ) {
                                        Text("Посмотреть в браузере")
                                    }
                                }
                                // Needs both a non-blank email and consent. AccountButton also
                                // disables it and shows a spinner while busy. For example, an
                                // email of "a@b" with the box unchecked stays disabled.
                                AccountButton(
                                    label = if (isRegister) "Создать аккаунт" else "Продолжить",
                                    enabled = email.isNotBlank() && legalAccepted,
                                    busy = model.busy,
                                    onClick = {
                                        model.begin(email)
                                    },
                                )
                            }
                            // Code entry step: six-digit field, submit button, resend button and
                            // change-email button.
                            AccountStep.Code -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The field keeps only digits and at most six of them, so the
                                // length check below means exactly six digits.
                                AccountCodeField(
                                    value = code,
                                    onValueChange = { code = it },
                                    enabled = !model.busy,
                                )
                                // For example, "12345" leaves the button disabled and "123456"
                                // enables it; confirm() receives the digits as a string.
                                AccountButton(
                                    label = if (isRegister) "Создать аккаунт" else "Войти",
                                    enabled = code.length == 6,
                                    busy = model.busy,
                                    onClick = {
                                        model.confirm(code)
                                    },
                                )
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    // Resend stays disabled while retrySecondsLeft is positive or
                                    // a request is running. With 42 seconds left, the label shows
                                    // the countdown and the button is inert; at zero or below it
                                    // reads as a plain retry.
                                    TextButton(
                                        onClick = { model.retry() },
                                        enabled = model.retrySecondsLeft <= 0 && !model.busy,
                                    ) {
                                        Text(if (model.retrySecondsLeft > 0) "Повтор ${model.retrySecondsLeft} с" else "Повторить")
                                    }
                                    // restart() resets the model's flow, and the local code is
                                    // cleared separately because the model does not own it.
                                    // Otherwise the old digits would prefill the next code step.
                                    TextButton(
                                        onClick = {
                                            model.restart()
                                            code = ""
                                        },
                                        enabled = !model.busy,
                                    ) {
                                        Text("Сменить email")
                                    }
                                }
                            }
                            // Restore step: one action to restore the account and a way back to
                            // entering a different email.
                            AccountStep.Restore -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Always enabled, though AccountButton still blocks it and shows a
                                // spinner while the model is busy.
                                AccountButton(
                                    label = "Восстановить аккаунт",
                                    enabled = true,
                                    busy = model.busy,
                                    onClick = { model.restore() },
                                )
                                // Same reset as the change-email button: restart the model flow
                                // and clear the local code digits.
                                TextButton(onClick = {
                                    model.restart()
                                    code = ""
                                }) {
                                    Text("Использовать другой email")
                                }
                            }
                            // The account password and its recovery with a backup code are drawn by
                            // AccountScreenContent, which has the forms for them.
                            AccountStep.Password, AccountStep.RecoverPassword ->
                                AccountScreenContent(isRegister, model, uriHandler, colors, onClose, emailState, name, adult)
                        }
                    }
                    // The error banner sits outside AnimatedContent, so it stays in place across
                    // step changes instead of animating with the form.
                    // Steps drawn by AccountScreenContent show the error themselves.
                    val delegated = isRegister && model.step == AccountStep.Email || model.credential() != null ||
                        model.step == AccountStep.Password || model.step == AccountStep.RecoverPassword
                    // && binds tighter than ||, so delegation is true for registration on Email,
                    // or when a credential exists on any step, or on Password or RecoverPassword.
                    // For example, a login on the Code step with no credential and a non-empty
                    // error shows this banner.
                    if (model.error.isNotEmpty() && !delegated) AccountError(model.error)
                }
            }
        }
    }
}

/**
 * Opened in the browser by the link button under the consent checkbox.
 */
private const val SyrarixLegalUrl = "https://classifieds.example/page.php?slug=terms"

/**
 * The signed-in account: name, address and the sign-out and close buttons.
 */
@Composable
private fun AccountProfile(model: AccountModel, onSignOut: () -> Unit, onClose: () -> Unit) {
    // Emits straight into the caller's Column, so the parent's 12dp spacing applies. With no
    // profile loaded, only the two buttons appear.
    model.profile?.let { profile ->
        Text(profile.name, style = MaterialTheme.typography.headlineSmall)
        Text(profile.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (profile.verified) Text("Электронная почта подтверждена")
    }
    // Sign-out is blocked while busy and only raises the caller's confirmation dialog; close is
    // always enabled.
    TextButton(onSignOut, enabled = !model.busy) { Text("Выйти") }
    TextButton(onClose) { Text("Закрыть") }
}

/**
 * Builds the gradient banner above the card. The mode only changes the text on the Code step and
 * the fallback branch. The fallback covers Email and any other step, since the caller never passes
 * Profile.
 */
@Composable
private fun AccountHero(step: AccountStep, isRegister: Boolean) {
    val (title, subtitle) = when (step) {
        AccountStep.Code -> "Код из письма" to if (isRegister) {
            "Подтвердите почту, чтобы создать аккаунт."
        } else {
            "Если письма нет, проверьте папку «Спам»."
        }
        AccountStep.Password -> "Дополнительный пароль" to "Почта уже подтверждена."
        AccountStep.RecoverPassword -> "Восстановление доступа" to "Воспользуйтесь одним из сохранённых кодов."
        AccountStep.Restore -> "Восстановить аккаунт?" to "Вход подтверждён"
        else -> if (isRegister) {
            "Создайте аккаунт" to "Понадобятся имя и почта."
        } else {
            "Войдите в Кдвито" to "Отправим одноразовый код на почту."
        }
    }

    // The clip comes before the background, so both the gradient and the decorative circles are
    // cut to the rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF193B82),
                        Color(0xFF204DC2),
                        Color(0xFF3069E4),
                    )
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        val accent = Color(0xFF96E1FD)
        // matchParentSize sizes the canvas to the Box after the Row below is measured, so the
        // drawing never affects the banner's height. All circles share a centre at 92% of the
        // width and half the height, with radii scaled to the height. For a 132dp banner the
        // filled disc is about 71dp and the rings about 124dp and 152dp, so they run past the edge
        // and are clipped.
        Canvas(Modifier.matchParentSize()) {
            val center = Offset(size.width * 0.92f, size.height * 0.50f)
            drawCircle(
                color = Color.White.copy(alpha = 0.09f),
                radius = size.height * 0.54f,
                center = center,
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.22f),
                radius = size.height * 0.94f,
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )
            drawCircle(
                color = Color.White.copy(alpha = 0.10f),
                radius = size.height * 1.15f,
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )
            // A small accent dot with a fixed 3dp radius, placed in the upper part of the banner
            // at 73% of the width.
            drawCircle(
                color = accent,
                radius = 3.dp.toPx(),
                center = Offset(size.width * 0.73f, size.height * 0.20f),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isRegister && step == AccountStep.Email) 114.dp else 132.dp)
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // weight(1f) lets the text take all width left over after the 63dp icon tile, so long
            // titles wrap instead of pushing the tile out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(
                    title,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    subtitle,
                    color = Color(0xFFE4EEFF),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Surface(
                modifier = Modifier.size(63.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color.White.copy(alpha = 0.17f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The Email step shows the app drawable; Password shows a lock and every other
                    // step an envelope.
                    if (step == AccountStep.Email) {
                        Image(
                            painter = painterResource(R.drawable.syrarix_icon),
                            contentDescription = null,
                            modifier = Modifier.size(46.dp),
                        )
                    } else {
                        Icon(
                            imageVector = when (step) {
                                AccountStep.Password -> Icons.Outlined.Lock
                                else -> Icons.Outlined.Email
                            },
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(30.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Two tabs built from a fixed list. A tap calls onModeChange even on the tab that is already
 * selected, leaving it to the caller to ignore. selectableGroup and Role.Tab expose the pair to
 * accessibility services as one tab set.
 */
@Composable
internal fun AccountTabs(
    mode: AccountMode,
    enabled: Boolean,
    onModeChange: (AccountMode) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .clip(CircleShape)
            .background(colors.surfaceContainerLow)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list order sets the on-screen order: login on the left, registration on the right.
        listOf(
            AccountMode.Login to "Вход",
            AccountMode.Register to "Регистрация",
        ).forEach { (value, label) ->
            val selected = mode == value
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(CircleShape)
                    .background(if (selected) colors.primaryContainer else Color.Transparent)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { onModeChange(value) },
                    )
                    .padding(horizontal = 5.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Public single-line text field used by the login form and other account forms. The 1dp border
 * uses the same 17dp shape as the field, and all indicator lines are transparent, so the border is
 * the only outline. A null hint or icon leaves that slot empty.
 */
@Composable
fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    icon: ImageVector? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    hint: String? = null,
    password: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(17.dp)),
        enabled = enabled,
        label = { Text(label) },
        placeholder = hint?.let { { Text(it) } },
        leadingIcon = icon?.let {
            { Icon(it, contentDescription = null, tint = colors.onSurfaceVariant) }
        },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(17.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colors.surfaceContainerHigh,
            unfocusedContainerColor = colors.surfaceContainerLow,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * Checkbox row where the whole row, at least 44dp tall, is the toggle target, announced with the
 * checkbox role.
 */
@Composable
internal fun AccountCheck(
    text: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // onCheckedChange is null, so the Checkbox is only a visual; taps go to the row's
        // toggleable and are handled exactly once.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.padding(start = 3.dp),
            enabled = enabled,
        )
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Six-box code input. A real BasicTextField with transparent text and cursor takes the keyboard
 * input, and six boxes drawn over it show the digits. The semantics description gives screen
 * readers a label, since the visible boxes carry none.
 */
@Composable
internal fun AccountCodeField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    BasicTextField(
        value = value,
        onValueChange = { text ->
            onValueChange(text.filter { it in '0'..'9' }.take(6))
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Код из письма, шесть цифр" },
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = {
            Box(contentAlignment = Alignment.TopStart) {
                // The inner field is placed first, under the Row, so the boxes draw on top of it
                // while it still takes focus and input.
                it()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(6) { index ->
                        val current = index == value.length
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 50.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.surfaceContainerLow)
                                .border(
                                    1.dp,
                                    if (current) colors.primary else colors.outlineVariant,
                                    RoundedCornerShape(12.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // For value "42", boxes 0 and 1 show 4 and 2 in the normal text
                            // colour, box 2 gets the primary border, and boxes 3 to 5 show a
                            // dimmed dot.
                            Text(
                                value.getOrNull(index)?.toString() ?: "·",
                                color = if (index < value.length) {
                                    colors.onSurface
                                } else {
                                    colors.onSurfaceVariant
                                },
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Full-width action button. A busy state both disables it and swaps the label and arrow for a
 * spinner, whatever enabled says.
 */
@Composable
internal fun AccountButton(
    label: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val isEnabled = enabled && !busy
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 53.dp),
        enabled = isEnabled,
        shape = RoundedCornerShape(17.dp),
    ) {
        // Drawn even when enabled is false, so a running request is always visible on the button.
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(label, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.size(8.dp))
            Icon(
                Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Error banner, internal so other account forms in the module can reuse it. AccountScreen shows it
 * only for steps it does not delegate.
 */
@Composable
internal fun AccountError(error: String) {
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            error,
            Modifier.fillMaxWidth().padding(11.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
