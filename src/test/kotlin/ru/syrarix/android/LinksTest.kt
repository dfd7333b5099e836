/*
 * Checks how notification links and app links become Destinations, and which update and photo URLs
 * pass; every function returns null for a refused link.
 */
package ru.syrarix.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @Test
    fun notificationLinksMapToScreensOnTheSiteOnly() {
        assertEquals(Destination("wallet"), notificationDestination("/wallet.php"))
        assertEquals(Destination("profile"), notificationDestination("https://syrarix.ru/profile.php"))
        // Settings maps to a workspace section rather than to a screen of its own.
        assertEquals(Destination("workspace", "settings"), notificationDestination("/settings.php"))
        // Another host, plain http and a scheme-relative link are refused even with a known path.
        assertNull(notificationDestination("https://evil.example/wallet.php"))
        assertNull(notificationDestination("http://syrarix.ru/wallet.php"))
        assertNull(notificationDestination("//syrarix.ru/wallet.php"))
        assertNull(notificationDestination("/unknown.php"))
    }

    @Test
    fun listingAppLinkWithoutQueryGivesNothing() {
        // Without a query there is no listing to open, so even the site's own host gives null.
        assertNull(listingAppLinkDestination("https://syrarix.ru/listing.php"))
        assertNull(listingAppLinkDestination("https://other.example/listing.php"))
    }

    @Test
    fun updateAndPhotoUrlsMustBeOnTrustedHosts() {
        val apk = "https://syrarix.ru/files/app.apk"
        assertEquals(apk, approvedUpdateUrl(apk))
        assertNull(approvedUpdateUrl("https://syrarix.ru/files/app.zip"))
        // User info or a non-default port refuses an otherwise matching apk link.
        assertNull(approvedUpdateUrl("https://user@syrarix.ru/files/app.apk"))
        assertNull(approvedUpdateUrl("https://syrarix.ru:8443/files/app.apk"))
        assertEquals("https://play.google.com/store/apps/details?id=ru.syrarix.android",
            approvedUpdateUrl("https://play.google.com/store/apps/details?id=ru.syrarix.android"))
        // The store link passes only with this app's package id.
        assertNull(approvedUpdateUrl("https://play.google.com/store/apps/details?id=other.app"))
        // Photos need https on the site's host, the www form included.
        assertEquals("https://www.syrarix.ru/p.jpg", approvedPhotoUrl("https://www.syrarix.ru/p.jpg"))
        assertNull(approvedPhotoUrl("http://syrarix.ru/p.jpg"))
        assertNull(approvedPhotoUrl("https://cdn.example/p.jpg"))
        assertNull(approvedPhotoUrl(null))
    }
}
