/*
 * Hosts the Compose UI and turns incoming intents into a pending Destination held in observable
 * state. Intents arrive through onCreate on a fresh start or through onNewIntent while the
 * activity is running. Both pass through handleIncomingIntent and land in incomingDestination,
 * which the content receives together with a callback that clears it. The pending destination
 * survives recreation because onSaveInstanceState writes it and onCreate reads it back instead of
 * re-reading the intent. The content also holds the theme choice, seeded from shared preferences,
 * and rebuilds the color scheme and system bar styling from it.
 */
package ru.syrarix.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    /**
     * Compose-observable, so setting it from an intent recomposes the content; null means nothing
     * is waiting to be opened.
     */
    internal var incomingDestination by mutableStateOf<Destination?>(null)

    private fun handleIncomingIntent(intent: Intent) {
        // An intent without an action is ignored entirely.
        val action = intent.action ?: return
        val destination =
            when (action) {
                DeviceAlerts.OPEN_NOTIFICATIONS -> Destination("notifications")
                DeviceAlerts.OPEN_CHATS -> Destination("chat.list")
                // A view intent with no data is passed an empty string, and whatever the helper
                // returns for it decides whether anything opens.
                Intent.ACTION_VIEW -> listingAppLinkDestination(intent.dataString.orEmpty())
                else -> null
            }
        // An unrecognized action or a null result keeps whatever destination is already pending
        // instead of clearing it.
        destination?.let { incomingDestination = it }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return the newest one rather than
        // the launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        DeviceAlerts.createChannels(this)
        // Only a fresh start reads the launch intent. After recreation the saved destination is
        // restored instead, so a destination the content already cleared is not reopened.
        if (savedInstanceState == null) {
            handleIncomingIntent(intent)
        } else {
            savedInstanceState.getString("incoming-route")?.let { route ->
                incomingDestination = Destination(route, id = savedInstanceState.getLong("incoming-listing-id"))
            }
        }
        setContent {
            val preferences = remember { getSharedPreferences("native_settings", MODE_PRIVATE) }
            // Seeded once from the stored preference, falling back to system. Later changes arrive
            // through the setter callback passed to the content.
            var theme by remember { mutableStateOf(preferences.getString("theme", "system") ?: "system") }
            val darkTheme = theme == "dark" || (theme == "system" && isSystemInDarkTheme())
            val colorScheme = if (darkTheme) darkColorScheme(
                primary = Color(0xFF91B9FF), onPrimary = Color(0xFF002A66), primaryContainer = Color(0xFF203B63), onPrimaryContainer = Color(0xFFD8E7FF),
                secondaryContainer = Color(0xFF203B63), onSecondaryContainer = Color(0xFFD8E7FF),
                background = Color(0xFF0C1526), onBackground = Color(0xFFEAF1FF), surface = Color(0xFF142237), onSurface = Color(0xFFEAF1FF),
                surfaceVariant = Color(0xFF1E314D), onSurfaceVariant = Color(0xFFADBFD8),
                outline = Color(0xFF537090), outlineVariant = Color(0xFF2A4160),
                surfaceContainer = Color(0xFF18283E), surfaceContainerHigh = Color(0xFF1E314D), surfaceContainerHighest = Color(0xFF253B58),
                surfaceContainerLow = Color(0xFF142237),
            ) else lightColorScheme(
                primary = Brand, onPrimary = Color.White, primaryContainer = Color(0xFFE3EEFF), onPrimaryContainer = Color(0xFF163B70),
                secondaryContainer = Color(0xFFE3EEFF), onSecondaryContainer = Color(0xFF163B70),
                background = Color(0xFFF8FAFF), onBackground = Color(0xFF111E3A), surface = Color.White, onSurface = Color(0xFF111E3A),
                surfaceVariant = Color(0xFFEBF3FF), onSurfaceVariant = Color(0xFF51617B),
                outline = Color(0xFF8398B7), outlineVariant = Color(0xFFD9E3F1),
                surfaceContainer = Color(0xFFF0F5FD), surfaceContainerHigh = Color(0xFFEDF3FC), surfaceContainerHighest = Color(0xFFE5EEFA),
                surfaceContainerLow = Color(0xFFF5F8FE),
            )
            // Runs after every committed composition, so the bar styling follows each theme
            // switch; transparent scrims keep the content drawn edge to edge.
            SideEffect {
                val light = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                val dark = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                enableEdgeToEdge(if (darkTheme) dark else light, if (darkTheme) dark else light)
                // From Android 10 the system may add a contrast scrim behind the navigation bar;
                // turning enforcement off keeps the bar transparent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
            }
            MaterialTheme(
                colorScheme = colorScheme,
                shapes = Shapes(
                    small = RoundedCornerShape(10.dp), medium = RoundedCornerShape(14.dp),
                    large = RoundedCornerShape(18.dp), extraLarge = RoundedCornerShape(24.dp),
                ),
            ) {
                // The final lambda lets the content clear the pending destination once it has
                // acted on it.
                MainActivityContent(preferences, this@MainActivity, theme, { theme = it }, incomingDestination, { incomingDestination = null })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when no destination is pending, so onCreate finds no route on restore
        // and the state stays null.
        incomingDestination?.let {
            outState.putString("incoming-route", it.route)
            outState.putLong("incoming-listing-id", it.id)
        }
    }
}
