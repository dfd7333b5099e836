package ru.syrarix.android

/**
 * The one place the server setting is read: when the system property `syrarix.server` holds an
 * origin (e.g. `http://127.0.0.1:PORT`, the local server replacement), URLs of the app's own server
 * hosts (`*.example` and the site host of [SITE]) are sent there instead, keeping their path and
 * query. Without it, every URL stands as written.
 */
internal fun serverUrl(url: String): String {
    val origin = System.getProperty("syrarix.server")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
    val host = Regex("^https://([A-Za-z0-9.-]+)(?=[/?#]|$)").find(url) ?: return url
    val name = host.groupValues[1].lowercase()
    val site = SITE.substringAfter("://")
    if (!name.endsWith(".example") && name != site && name != "www.$site") return url
    return origin + url.substring(host.range.last + 1)
}
