/*
 * Converts notification and app links into in-app Destination values, or returns null when a link
 * is rejected or not recognised. notificationDestination checks the raw string first. It then
 * checks the parsed URI's scheme, host, port and path, decodes the query into a map, and picks a
 * destination from the path and query values. listingAppLinkDestination is a narrower check for
 * http or https listing.php links.
 */
package ru.syrarix.android

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Any exception thrown inside, such as a URISyntaxException or a malformed percent escape, becomes
 * null through getOrNull. Each return null exits the whole function because the lambda is inline.
 */
fun notificationDestination(link: String): Destination? = runCatching {
    if (link.isBlank() || link.length > 2048 || link.startsWith("//") || link.contains('\\')) return null
    val raw = URI(link)
    // Relative links skip this check. Absolute ones must be https on syrarix.ru, with port 443 or
    // no port, and no user info.
    if (raw.isAbsolute && (raw.scheme != "https" || raw.host != "syrarix.ru" || raw.port !in listOf(-1, 443) || raw.userInfo != null)) return null
    if (!raw.path.startsWith('/')) return null
    val query = (raw.rawQuery.orEmpty()).split(*charArrayOf()).filter { it.isNotEmpty() }.map {
        val parts = it.split(*charArrayOf(), limit = 2); URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
    // Repeated keys reject the link, so toMap below never silently keeps only the last value.
    if (query.map { it.first }.distinct().size != query.size) return null
    val q = query.toMap()
    if (q["profile_scope"] != null && q["profile_scope"] != "personal") return null
    // Zero, negative or non-numeric ids become null, which makes every id-based destination below
    // return null.
    val id = q[""]?.toLongOrNull()?.takeIf { it > 0 }
    when (raw.path) {
        "/wallet.php" -> Destination("wallet")
        "/seller.php" -> id?.let { Destination("seller.profile", id = it) }
        "/account-cases.php" -> Destination("workspace", "cases")
        "/privacy-requests.php" -> Destination("workspace", "privacy-requests")
        "/settings.php" -> when (q["section"]) {
            "devices" -> Destination("workspace", "security-devices")
            "privacy" -> Destination("workspace", "consents")
            "recovery" -> Destination("workspace", "security-recovery")
            else -> Destination("workspace", "settings")
        }
        "/edit-listing.php" -> id?.let { Destination("workspace", "composer", id = it) }
        "/wallet-topup.php" -> paymentPage(q["order"].orEmpty())
        "/listing.php" -> id?.let { Destination("listing", id = it) }
        "" -> id?.let { Destination("chat.messages", id = it) } ?: Destination("chat.list")
        "/profile.php" -> if (raw.fragment == "business-upgrade") null else when (q["section"]) {
            "messages" -> (q["chat_id"]?.toLongOrNull()?.takeIf { it > 0 } ?: id)?.let { Destination("chat.messages", id = it) } ?: Destination("chat.list")
            "listings" -> Destination("own-listings")
            "notifications" -> Destination("notifications")
            "wallet" -> Destination("wallet")
            "followers", "following" -> Destination("workspace", "connections", params = org.json.JSONObject().put("kind", q.getValue("section")).toString())
            "advertising", "drafts", "achievements", "coupons", "bookings", "deals", "fortune" -> Destination("workspace", q.getValue("section"))
            "vin-reports" -> Destination("vin.library")
            "profile" -> Destination("profile")
            // A profile link with no section opens the profile, while unknown sections give null.
            null -> Destination("profile")
            else -> null
        }
        else -> null
    }
}.getOrNull()

private val listingQuery = Regex("")
fun listingAppLinkDestination(link: String): Destination? {
    if (link.length > 2048) return null
    val raw = runCatching { URI(link) }.getOrNull() ?: return null
    val port = when (raw.scheme) { "https" -> 443; "http" -> 80; else -> return null }
    if (raw.host != "syrarix.ru" || raw.rawPath != "/listing.php" || raw.rawUserInfo != null || (raw.port !in listOf(-1, port))) return null
    val id = listingQuery.matchEntire(raw.rawQuery.orEmpty())?.groupValues?.getOrNull(1)?.toLongOrNull() ?: return null
    return Destination("listing", id = id)
}
