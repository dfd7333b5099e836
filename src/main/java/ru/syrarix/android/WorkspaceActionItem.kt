/*
 * Draws one action entry of a lazy list: an optional security-check warning and a full-width
 * button for the item's action. A click builds an ActionClick from the section, model, item and
 * the shared form state holders, then runs it at once. The button's enabled state combines the
 * model's working and loading flags, needsCaptcha, and a per-action check of model.form values.
 * Instances serve as composable item content and take the lazy item scope and the index.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Renders the action button row for items[index]; index must be within items.
 */
internal class WorkspaceActionItem(
    private val items: List<JSONObject>,
    private val needsCaptcha: Boolean,
    private val deletionCaptcha: JSONObject?,
    private val model: NativeModel,
    private val selected: List<JSONObject>,
    private val section: String,
    private val composer: Boolean,
    private val stage: MutableIntState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val fields: List<JSONObject>,
    private val titleFields: Set<String>,
    private val addressFields: Set<String>,
    private val formError: MutableState<String>,
    private val invalidField: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Everything except the MutableState holders is fixed when the instance is built, so changed
     * lists or flags need a new instance.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The action string chooses the enable rule and the button colors, and it is also passed
        // to ActionClick, so all three must use the same action names.
        val action = item.text("action")
        // This only shows the warning. The button below is disabled whenever needsCaptcha is set,
        // even when deletionCaptcha is present.
        if (needsCaptcha && deletionCaptcha == null) {
            Text(
                "Для этого действия требуется проверка безопасности.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Regex.matches must cover the whole string. For account.phone.start, "+79991234567"
        // enables the button, while "89991234567" and "+7999123456" do not. A code of "123456"
        // passes and "12345" fails. delete.begin needs the understand flag to be true. For
        // delete.confirm every check must hold, and an empty selected list passes the password
        // check. Any other action is gated only by the shared flags.
        Button(
            onClick = remember(section, action, model, item, composer, stage, scope, listState, fields, selected) {
                {
                    // Hands the whole form state to ActionClick for this section. The action string
                    // selects what is sent.
                    ActionClick(
                        section,
                        action,
                        model,
                        item,
                        composer,
                        scope,
                        fields,
                        selected,
                        titleFields,
                        addressFields,
                        stage,
                        formError,
                        invalidField,
                        listState
                    )()
                }
            },
            enabled = !model.working &&
                !model.loading &&
                !needsCaptcha &&
                when (action) {
                    "delete.begin" -> model.form.optBoolean("understand")
                    "account.phone.start" ->
                        model.form.text("phone").matches(Regex("""\+7[0-9]{10}"""))
                    "account.phone.email-confirm", "account.security.verify" ->
                        model.form.text("code").matches(Regex("""[0-9]{6}"""))
                    "delete.confirm" ->
                        model.form.text("code").matches(Regex("""[0-9]{6}""")) &&
                            model.form.optBoolean("final_confirm") &&
                            selected.all {
                                // An entry blocks confirmation only if it is the required
                                // current_password field and the form's current_password is blank.
                                it.text("key") != "current_password" ||
                                    !it.optBoolean("required") ||
                                    model.form.text("current_password").isNotBlank()
                            }
                    else -> true
                },
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            shape = RoundedCornerShape(14.dp),
            colors =
                if (action == "delete.confirm") {
                    // The final delete step uses error colors to mark it as destructive.
                    ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    )
                } else {
                    // Every action other than delete.confirm uses the theme's default button
                    // colors, and the label below falls back to Продолжить when blank.
                    ButtonDefaults.buttonColors()
                },
        ) { Text(item.text("label").ifBlank { "Продолжить" }) }
    }
}
