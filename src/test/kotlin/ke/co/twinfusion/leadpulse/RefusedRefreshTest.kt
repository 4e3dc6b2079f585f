package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefusedRefreshTest : AppTest() {

    @Test
    fun aRefusedRefreshTokenAsksForSignInAgain() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        stub.withStore { it.refreshTokens.clear() }
        stub.expireAccessTokens()

        runBlocking { graph.sync.syncNow() }
        waitForText("Sign in with your work email")
        compose.onNodeWithText("Sign in with your work email").performClick()

        waitForText("Welcome back")
    }
}
