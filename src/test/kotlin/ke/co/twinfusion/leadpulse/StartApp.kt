package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import ke.co.twinfusion.leadpulse.stub.StubServer
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the stand-in server and the app (LeadPulseApp and MainActivity, from the manifest) under
 * Robolectric, points the app's API base URL at the server and prints what the screen shows.
 * Not part of the test run: `./build.sh -q test -Dtest=StartApp` (README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val stub = StubServer.start()
        println("Stand-in server: ${stub.baseUrl}")
        runBlocking { UiGraph.resolve(compose.activity).session.setApiBaseUrl(stub.baseUrl) }
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        stub.stop()
    }
}
