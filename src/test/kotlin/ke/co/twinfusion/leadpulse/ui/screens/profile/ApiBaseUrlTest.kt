/*
 * Starts a second stub server and points the app at it through the API base URL field on the More
 * screen. It proves the switch took effect by toggling the first switch and waiting until the
 * second server records a device. The session's tokens are copied into the second server first, so
 * that it accepts the app's requests. The finally block stops the second server even when an
 * assertion fails.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.stub.StubServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiBaseUrlTest : AppTest() {

    @Test
    fun theNextRequestGoesToTheNewAddress() {
        val other = StubServer.start()
        try {
            signIn("amina@jua.test", "amina-pass-1")
            waitForText("Follow-ups")
            // The second server knows this session, so its answers are not refusals.
            other.withStore { o -> stub.withStore { s -> o.accessTokens.putAll(s.accessTokens); o.refreshTokens.putAll(s.refreshTokens) } }

            compose.onNodeWithText("More").performClick()
            waitForText("Queued changes")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Apply"))
            // performTextReplacement replaces the whole field content, so the field ends up
            // holding exactly the new base URL.
            compose.onNode(hasSetTextAction() and hasText("API base URL")).performScrollTo().performTextReplacement(other.baseUrl)
            compose.onNodeWithText("Apply").performScrollTo().performClick()
            // Waiting on the session's base URL flow makes sure the new address is in use before
            // the toggle sends anything.
            compose.waitUntil { graph.session.apiBaseUrl.value == other.baseUrl }
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Follow-up reminders"))
            compose.onAllNodes(isToggleable()).onFirst().performClick()

            // Polls every 50 ms for up to ten seconds, because the request that adds the device
            // runs in the background after the toggle.
            val end = System.currentTimeMillis() + 10_000
            while (other.withStore { it.devices.isEmpty() } && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(other.withStore { it.devices.isNotEmpty() })
        } finally {
            other.stop()
        }
    }
}
