// The start, in place of a device: starts the server replacement on 127.0.0.1, launches MainActivity
// under Robolectric (with the intent action or app link given as -Dstart.action / -Dstart.link),
// lets it settle, prints the texts on the screen and writes the screen to target/start.png.
// Not a test (surefire runs it only when named): see README for the command.
package ru.syrarix.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.syrarix.android.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.start()
        AndroidKeyStoreStandIn.install()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("start.action")?.let { intent.action = it }
        System.getProperty("start.link")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Server calls run on background threads: give them real time, then let compose settle.
            repeat(20) { Thread.sleep(150); compose.waitForIdle() }
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("---- screen (server ${server.origin}) ----")
            texts.forEach(::println)
            val png = File("target/start.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- picture: ${png.absolutePath}")
        }
        server.stop()
    }
}
