package ru.syrarix.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Ссылка на append: дописывает текст в черновик сообщения с учётом префикса и лимита длины. */
internal class AppendDraft(
    private val message: MutableState<TextFieldValue>,
    private val maxTextLength: Int,
    private val draftPrefix: String,
) : (String) -> Boolean {

    /**
     * Returns append's result unchanged. The prefix and length limit are fixed per instance.
     */
    override fun invoke(text: String): Boolean = append(draftPrefix, maxTextLength, message, text)
}
