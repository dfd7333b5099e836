/*
 * Renders one profile list entry as a card chosen by section name, handing each card the model,
 * the entry's JSON object and the enabled flag.
 */
package ru.syrarix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class ProfileSectionItem(
  private val items: List<*>,
  private val section: String,
  private val model: NativeModel,
  private val enabled: Boolean,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ): Unit {
    // Throws ClassCastException when the indexed element is not a JSONObject, even for unknown
    // sections.
    val action = items[index] as JSONObject
    // Card type depends on the profile section; unknown sections render nothing
    when (section) {
      "drafts" -> DraftCard(model, action, enabled)
      "coupons" -> CouponCard(model, action, enabled)
      "bookings" -> BookingCard(model, action, enabled)
    }
  }
}
