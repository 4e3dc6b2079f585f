package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the stand-in server and the app (LeadPulseApp and MainActivity, from the manifest) under
 * Robolectric, points the app's API base URL at the server and prints what the screen shows.
 * Not part of the test run: `./build.sh -q test -Dtest=StartApp` (README).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        println("Stand-in server: ${stub.baseUrl}")
        waitForText("Welcome back")
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
