package ru.syrarix.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Appends the listing's title, price and link to the draft; closes the picker when it fits.
internal fun appendChatListing(
    ad: JSONObject,
    id: Long,
    append: (String) -> Boolean,
    listingsOpen: MutableState<Boolean>,
    warning: MutableState<String>,
) {
    val title = ad.text("title")
    val price = ad.text("price")
    // Three lines: title, formatted price, then the link with the id, e.g. id 42 ends in "?id=42".
    val message = title + "\n" + chatPrice(price) + "\nhttps://classifieds.example/listing.php?id=" + id
    // A false result means the message did not fit. The picker stays open and a warning is shown.
    if (append(message)) {
        listingsOpen.value = false
        return
    }
    warning.value = "В сообщении недостаточно места для объявления."
}
