package ru.syrarix.android

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService
import ru.syrarix.stubs.AndroidKeyStoreStandIn
import ru.syrarix.stubs.StubServer

/** The server replacement (and the key store stand-in) around each test. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        // FileProvider keeps each authority's folders in a static cache; every Robolectric test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StubServer.start()
    }

    override fun after() = server.stop()
}

/** Runs the main looper until [cond] holds; fails after [ms]. */
fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("Condition not met within $ms ms")
        Thread.sleep(50)
    }
}

/** Runs [service] as the scheduler would start job [id], until it reports finished. */
fun runJob(service: Class<out JobService>, id: Int): ShadowJobService {
    val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
        .newInstance(null, null, id, null, null, null, 0, false, false, false, null, null, null) as JobParameters
    val job = Robolectric.buildService(service).create().get()
    assertTrue(job.onStartJob(params))
    return shadowOf(job).also { shadow -> waitUntil { shadow.isJobFinished } }
}

/** Waits, without running it, until work from another thread is queued on the main looper. */
fun awaitMainLooperWork(ms: Long = 10_000) {
    val end = System.currentTimeMillis() + ms
    while (shadowOf(Looper.getMainLooper()).isIdle) {
        if (System.currentTimeMillis() > end) fail("Nothing came back to the main thread within $ms ms")
        Thread.sleep(20)
    }
}

/** Waits until a request has reached the server replacement and waits there for its data, whose lock the test holds. */
fun awaitRequestHeld(ms: Long = 10_000) {
    val end = System.currentTimeMillis() + ms
    while (Thread.getAllStackTraces().keys.none { it.name == "stub-server" && it.state == Thread.State.BLOCKED }) {
        if (System.currentTimeMillis() > end) fail("No request reached the server within $ms ms")
        Thread.sleep(10)
    }
}

/** An AccountModel signed in with the e-mail code that [server] sent to [email]. */
fun signIn(server: StubServer, email: String = "buyer@syrarix.test"): AccountModel {
    val account = AccountModel(ApplicationProvider.getApplicationContext())
    account.begin(email)
    waitUntil { account.step == AccountStep.Code && !account.busy }
    account.confirm(checkNotNull(server.lastCode(email)))
    waitUntil { account.step == AccountStep.Profile && !account.busy }
    return account
}

/** The texts on screen (unmerged), for conditions and failure messages. */
fun ComposeTestRule.shownTexts(): List<String> = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Lets compose and the server calls settle until [cond] holds; fails after [ms] with the screen's texts. */
fun ComposeTestRule.settleUntil(ms: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        waitForIdle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("Not settled within $ms ms; screen: ${shownTexts()}")
        Thread.sleep(50)
    }
}

/** Scrolls the screen's list (not a photo row) until the item with [text] is composed. */
fun ComposeTestRule.scrollTo(text: String) = onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    .performScrollToNode(hasText(text))

/** A click without a touch: on the small test screen the bottom bar can lie over the node and take the touch. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Launches MainActivity and signs in there with the e-mail code; gives the scenario and the activity's NativeModel. */
fun ComposeTestRule.launchSignedIn(server: StubServer, email: String = "buyer@syrarix.test"): Pair<ActivityScenario<MainActivity>, NativeModel> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var activity: MainActivity
    scenario.onActivity { activity = it }
    return scenario to signInOn(activity, server, email, this::settleUntil)
}

/**
 * Signs in with the e-mail code through [activity]'s own models, letting the screen [settle] between
 * steps; gives its NativeModel. The activity's models, not new ones: under Robolectric the view-model
 * factory keeps the first test's Application, so a vault written by a test would not be theirs.
 */
fun signInOn(activity: ViewModelStoreOwner, server: StubServer, email: String, settle: (Long, () -> Boolean) -> Unit): NativeModel {
    val account = ViewModelProvider(activity)[AccountModel::class.java]
    val model = ViewModelProvider(activity)[NativeModel::class.java]
    settle(30_000) { !account.busy }
    account.begin(email)
    settle(10_000) { account.step == AccountStep.Code && !account.busy }
    account.confirm(checkNotNull(server.lastCode(email)))
    settle(10_000) { account.step == AccountStep.Profile && model.token != null }
    return model
}
