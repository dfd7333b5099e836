/*
 * Renders the bottom action area of a form that steps through stages 0, 1 and 2: a next-step
 * button, a submit button, a back button and an autosave status line. The stage counter, form
 * error, invalid-field marker and list state belong to the caller and are changed here. Each stage
 * change clears the form error and launches a scroll of the list to its first item in the given
 * scope. Moving forward and submitting both act only when isWorkspaceValid returns true; the
 * submit call also passes true as a final argument. Every button is disabled while the model is
 * working or loading.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WorkspaceScreenColumnContent(
    private val model: NativeModel,
    private val validate: Boolean,
    private val stage: MutableIntState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val fields: List<JSONObject>,
    private val selected: List<JSONObject>,
    private val submitAction: JSONObject?,
    private val needsCaptcha: Boolean,
    private val publicationBlocked: Boolean,
    private val autosaves: Boolean,
    private val titleFields: Set<String>,
    private val addressFields: Set<String>,
    private val formError: MutableState<String>,
    private val invalidField: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                // Above the tab bar when it is shown (the overlap covers the system bar too), else above the system bar.
                .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets(bottom = LocalBottomNavigationOverlap.current)))
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Shown only at stages 0 and 1, and the click adds just 1, so this button can raise
            // the stage to 2 at most (1 becomes 2) and never past it.
            if (stage.intValue < 2) {
                // Recomputed on each recomposition from the model flags, so the button re-enables
                // once working and loading are both false.
                val enabled = !model.working && !model.loading
                Button(
                    onClick = {
                        if (isWorkspaceValid(
                                validate, model,
                                scope, fields, selected, titleFields, addressFields,
                                stage, formError, invalidField, listState,
                            )
                        ) {
                            // Moving to stage 2 makes this button disappear and the submit block
                            // below appear, provided submitAction is not null.
                            stage.intValue += 1
                            formError.value = ""
                            // The scroll is launched in the scope rather than run inside the click
                            // handler, so the list returns to its top once the new stage is shown.
                            scope.launch { with(ScrollToFirstItem(listState)) { invoke() } }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(14.dp),
                ) { with(NextStepButtonLabel(stage)) { invoke() } }
            }

            // If submitAction is null, stage 2 offers only the back button and nothing can be
            // submitted.
            if (stage.intValue == 2 && submitAction != null) {
                // This explains why the submit button below stays disabled when a captcha is
                // needed; a publication block disables it without any message.
                if (needsCaptcha) {
                    Text(
                        "Публикация требует проверки безопасности, пока недоступной в приложении.",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
                val enabled = !model.working && !model.loading && !needsCaptcha && !publicationBlocked
                Button(
                    onClick = {
                        if (isWorkspaceValid(
                                validate, model,
                                scope, fields, selected, titleFields, addressFields,
                                stage, formError, invalidField, listState,
                                true,
                            )
                        ) {
                            // The stage is left unchanged here; what follows the submit depends on
                            // the model handling the action object.
                            model.action(submitAction)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(14.dp),
                ) { with(SubmitButtonLabel(submitAction)) { invoke() } }
            }

            // The back button appears only at stages 1 and 2, so subtracting 1 can never take the
            // counter below 0.
            if (stage.intValue > 0) {
                val enabled = !model.working && !model.loading
                TextButton(
                    onClick = {
                        stage.intValue -= 1
                        formError.value = ""
                        scope.launch { with(ScrollToFirstItem(listState)) { invoke() } }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) { textButtonLabel() }
            }

            // The status line is shown only for forms that save drafts automatically.
            if (autosaves) {
                val draftSaveStatus = model.draftSaveStatus
                // The Saved state uses ProfileSuccess instead of plain text, so the Saved text in
                // the when below is not what is shown for it.
                if (draftSaveStatus == DraftSaveStatus.Saved) {
                    ProfileSuccess("Черновик сохранён", Modifier.align(Alignment.CenterHorizontally))
                } else {
                    Text(
                        when (draftSaveStatus) {
                            DraftSaveStatus.Ready -> "Черновик сохраняется автоматически"
                            DraftSaveStatus.Saving -> "Сохраняем черновик…"
                            DraftSaveStatus.Saved -> "Черновик сохранён"
                            DraftSaveStatus.Failed -> "Не удалось сохранить черновик. Повторим после следующей правки."
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = if (draftSaveStatus == DraftSaveStatus.Failed) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
