/*
 * Launches MainActivity under Robolectric with a Compose rule and the stub server, and checks
 * whole flows: the saved theme, alert intents, the sign-in prompt on a private tab, back from a
 * section, a bare listing app link, a settings switch that persists, and a bug report that becomes
 * a case. launch builds the activity through setup and returns its NativeModel. settle pumps the
 * main looper and the Compose clock by hand until a condition holds. The controller is kept so
 * stop can pause, stop and destroy the activity after each test.
 */
package ru.syrarix.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.syrarix.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val stub = StubServerRule()
    private val server: StubServer get() = stub.server
    /**
     * Null until launch runs; the safe calls in stop then skip teardown.
     */
    private var activity: ActivityController<MainActivity>? = null
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A line of the sign-in screen, used to tell whether that screen is shown.
     */
    private val signInField = "Отправим одноразовый код на почту."

    @After
    fun stop() {
        activity?.pause()?.stop()?.destroy()
    }

    // ActivityController rather than ActivityScenario: it delivers onNewIntent as the system does
    // (ActivityScenario.close never returns after an intent handed in through the instrumentation).
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): NativeModel {
        // Frames run only when settle advances the clock.
        compose.mainClock.autoAdvance = false
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller
        settle { true }
        // Read through the activity's ViewModelProvider, so it is the same instance the screens
        // use.
        return ViewModelProvider(controller.get())[NativeModel::class.java]
    }

    /** Runs frames and the server calls' results until [cond] holds (the clock is driven here: progress bars never idle). */
    private fun settle(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Each round runs queued main-thread work, moves the clock 100 ms, then checks cond.
            // Past the deadline the failure lists the texts on screen. The 50 ms sleep gives
            // background server calls time between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(100)
            if (cond()) return
            check(System.currentTimeMillis() < end) { "not settled; screen: ${compose.shownTexts()}" }
            Thread.sleep(50)
        }
    }

    @Test
    fun launchUsesTheSavedThemeAndTheSwitchIsKept() {
        val settings = app.getSharedPreferences("native_settings", Context.MODE_PRIVATE)
        // commit writes synchronously, so dark is stored before the activity starts.
        settings.edit().putString("theme", "dark").commit()
        launch()
        // One tap from dark must store light in the same preferences file.
        compose.onNodeWithContentDescription("Тема").performClick()
        settle { true }
        assertEquals("light", settings.getString("theme", null))
    }

    @Test
    fun alertIntentsOpenNotificationsAndChats() {
        launch()
        val model = signInOn(activity!!.get(), server, "buyer@syrarix.test", this::settle)
        // Each alert action must move the model to its screen and show the stub's content there.
        activity!!.newIntent(Intent(DeviceAlerts.OPEN_NOTIFICATIONS, null, app, MainActivity::class.java))
        settle { model.destination == Destination("notifications") && "Цена снижена" in compose.shownTexts() }
        activity!!.newIntent(Intent(DeviceAlerts.OPEN_CHATS, null, app, MainActivity::class.java))
        settle { model.destination == Destination("chat.list") && compose.shownTexts().any { "Приезжайте" in it } }
    }

    @Test
    fun aPrivateTabAsksToSignInFirst() {
        val model = launch()
        // Before the tap the prompt is absent, so it appears because the tab is private.
        assertFalse(signInField in compose.shownTexts())
        compose.onNodeWithText("Чаты").performClick()
        settle { model.destination == Destination("chat.list") && signInField in compose.shownTexts() }
    }

    @Test
    fun backFromASectionReturnsHome() {
        val model = launch()
        compose.onNodeWithText("Подать").performClick()
        settle { model.destination == Bottom.Add.destination }
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        // Back from a bottom section lands on home with no history left.
        settle { model.destination == Destination("home") && !model.hasBack }
    }

    @Test
    fun aListingAppLinkWithoutQueryLeavesHome() {
        val model = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://syrarix.ru/listing.php"), app, MainActivity::class.java))
        settle { !model.loading }
        // The link is refused, so the model stays on home.
        assertEquals(Destination("home"), model.destination)
    }

    @Test
    fun aSettingsSwitchIsSavedAndABugReportBecomesACase() {
        launch()
        signInOn(activity!!.get(), server, "buyer@syrarix.test", this::settle)
        // Waits until a clickable node with the text exists, then taps the first match.
        fun open(text: String) {
            val node = hasText(text) and hasClickAction()
            settle { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(node).onFirst().tap()
        }
        // The toggle beside the Сообщения label; the true argument searches the unmerged semantics
        // tree.
        val messagesSwitch = isToggleable() and hasAnySibling(hasText("Сообщения"))
        open("Профиль")
        open("Поиск по разделам")
        compose.onNode(hasSetTextAction()).performTextInput("тема")
        open("Настройки приложения")
        open("Уведомления и звук")
        settle { compose.onAllNodes(messagesSwitch, true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(messagesSwitch, true).tap()
        // The tap must reach the stored DeviceAlerts preferences, not just the switch.
        settle { !DeviceAlerts.preferences(app).messages }
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        open("Уведомления и звук")
        settle { compose.onAllNodes(messagesSwitch, true).fetchSemanticsNodes().isNotEmpty() }
        // Reopened after back, the switch reads off from the stored preference.
        compose.onNode(messagesSwitch, true).assertIsOff()

        activity!!.get().onBackPressedDispatcher.onBackPressed()
        open("Помощь")
        open("Сообщить об ошибке")
        // Sending with no description first shows a prompt asking for one.
        open("Отправить")
        settle { "Опишите, что произошло." in compose.shownTexts() }
        compose.onNode(hasSetTextAction() and hasText("Описание ошибки")).performTextInput("Не открывается карта")
        open("Отправить")
        settle { "Отчёт отправлен" in compose.shownTexts() }
        // The stub's newest case holds the typed text, and its number appears on screen.
        val case = synchronized(server.data) { server.data.cases.last() }
        assertEquals("Не открывается карта", case.body)
        assertTrue(compose.shownTexts().any { "№${case.id}" in it })
    }
}
