package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ke.co.twinfusion.leadpulse.stub.StubServer
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * The app as it starts (LeadPulseApp and MainActivity, from the manifest) under Robolectric, its
 * API base URL pointed at the stand-in server, which runs in-process on 127.0.0.1.
 */
abstract class AppTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val stub = StubServer.start()

    val graph: UiGraph get() = UiGraph.resolve(compose.activity)

    @Before
    fun pointAtStub() = runBlocking { graph.session.setApiBaseUrl(stub.baseUrl) }

    @After
    fun stopStub() = stub.stop()

    /** Waits for [text] in real time, letting the app's coroutines and the stand-in server run. */
    fun waitForText(text: String, timeoutMillis: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "No \"$text\" on screen:\n" + compose.onRoot().printToString() }
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    /** Signs in as the seed's manager and pulls the seed with Home's "Sync now". */
    fun signInAndSyncFromHome() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        compose.onNodeWithText("Sync now").performClick()
    }

    fun signIn(email: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }
}
