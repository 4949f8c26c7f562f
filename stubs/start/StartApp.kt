// The start: a launcher (not a test) that plays the Android host's part. It starts the backend
// stand-in on 127.0.0.1, launches MainActivity from the manifest under Robolectric as a launcher
// would, optionally logs in through the login screen (-Dstart.email, -Dstart.password), and writes
// a picture of the screen it then shows to target/start/first-screen.png. See the README.
package stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.onetappos.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init { BackendStandIn.start() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() = BackendStandIn.stop()

    @Test
    fun start() {
        app.waitUntil(10_000) { app.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
        val email = System.getProperty("start.email")
        if (email != null) {
            app.onNodeWithText("Email").performTextInput(email)
            app.onNodeWithText("Password").performTextInput(System.getProperty("start.password", ""))
            app.onNode(hasText("Log in") and hasClickAction()).performClick()
            app.waitUntil(10_000) { app.onAllNodesWithText("More").fetchSemanticsNodes().isNotEmpty() }
        }
        // Lets the first screen's calls to the stand-in come back before the picture is taken.
        repeat(20) { app.waitForIdle(); Thread.sleep(100) }
        val view = app.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/start/first-screen.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen written to ${file.absolutePath}")
    }
}
