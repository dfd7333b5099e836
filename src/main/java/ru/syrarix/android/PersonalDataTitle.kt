/*
 * Lazy-list item that shows the screen heading built from the content's title, with a person icon
 * as its trailing action. A missing title makes the non-null assertion throw.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class PersonalDataTitle(
    private val content: JSONObject,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        ScreenHeading(content.text("title")!!) {
            PersonalDataHeadingAction()
        }
    }
}

@Composable
private fun RowScope.PersonalDataHeadingAction() {
    // The icon has no content description, so screen readers skip it as decoration.
    Icon(Icons.Outlined.Person, contentDescription = null)
}
