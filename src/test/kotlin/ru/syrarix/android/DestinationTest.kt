/*
 * Checks two flags derived from Destination: public, decided by route and, for workspace, by
 * section; and categoryFeed, true only for the listings route with a positive category in its
 * params.
 */
package ru.syrarix.android

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DestinationTest {
    @Test
    fun publicRoutesAndWorkspaceSections() {
        assertTrue(Destination("listing", id = 5).public)
        assertTrue(Destination("workspace", "map").public)
        // Same workspace route as the line above, but this section is not public.
        assertFalse(Destination("workspace", "composer").public)
        assertFalse(Destination("chat.list").public)
        assertFalse(Destination("notifications").public)
    }

    @Test
    fun categoryFeedNeedsListingsRouteAndPositiveCategory() {
        assertTrue(Destination("listings", params = """{"category":3}""").categoryFeed)
        assertFalse(Destination("listings", params = """{"category":0}""").categoryFeed)
        assertFalse(Destination("home", params = """{"category":3}""").categoryFeed)
        // Malformed params make reading categoryFeed throw JSONException instead of giving false.
        val failure = runCatching { Destination("listings", params = "{").categoryFeed }.exceptionOrNull()
        assertEquals(JSONException::class.java, failure?.javaClass)
    }
}
