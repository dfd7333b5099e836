package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import org.json.JSONObject

internal class PersonalDataTitle(
    private val content: JSONObject,
) : (LazyItemScope, Composer?, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer?,
        changed: Int,
    ) {
        // The !! throws if no title text comes back; the heading needs one.
        ScreenHeading(content.text("title")!!) {
            PersonalDataHeadingAction()
        }
    }
}
