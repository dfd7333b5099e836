/*
 * Shows a preview of the data in model.form: a horizontal strip of photo previews, then the title,
 * price, description and location, and a caption with the photo count. Below that sits a button
 * that returns to stage 0. The class is itself a composable lambda, so an instance can go anywhere
 * a @Composable () -> Unit content slot is expected. Moving between stages goes through the shared
 * stageState, and resetting the scroll position goes through listState using the given scope.
 */
package ru.syrarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WorkspaceFormContent(
    private val model: NativeModel,
    private val stageState: MutableIntState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            Arrangement.spacedBy(10.dp),
            Alignment.Start,
        ) {
            val photos = rows(model.form, "photos")
            // When there are no photos the row is left out entirely, but the caption below still
            // renders and reports a count of 0.
            if (photos.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Items are index-based with no key, so each photo is identified only by its
                    // position in the list.
                    items(photos.size) { index ->
                        val image = photos[index] as JSONObject
                        ListingImage(
                            text(image, "preview"),
                            Modifier
                                .width(220.dp)
                                .height(150.dp)
                                .clip(RoundedCornerShape(12.dp)),
                        )
                    }
                }
            }
            Text(text(model.form, "title"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The price text from the form goes through money and gets a trailing ruble sign.
            Text(money(text(model.form, "price")) + " ₽", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(text(model.form, "description"))
            Text(text(model.form, "location"))
            Text(
                "Фотографий: ${photos.size} · первое будет главным",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // Disabled while model.working or model.loading is set. scrollToItem is a suspend
            // call, so it has to run in a coroutine launched from scope rather than directly in
            // onClick.
            TextButton(
                enabled = !model.working && !model.loading,
                onClick = {
                    // Back to the first stage and scroll the list to the top
                    stageState.intValue = 0
                    scope.launch { listState.scrollToItem(0) }
                },
            ) {
                Text("Поправить объявление")
            }
        }
    }

}
