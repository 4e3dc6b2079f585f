/*
 * Drives a session whose refresh token the server no longer accepts. Once the access tokens
 * expire, a sync must send the user back to sign-in. A different user who signs in afterwards must
 * land in their own workspace.
 */
package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefusedRefreshTest : AppTest() {

    @Test
    fun aRefusedRefreshTokenAsksForSignInAgain() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        // Clearing the server's refresh tokens and then expiring the access tokens makes the next
        // refresh attempt fail.
        stub.withStore { it.refreshTokens.clear() }
        stub.expireAccessTokens()

        // The sync is started directly, so the expired access token is used at once.
        runBlocking { graph.sync.syncNow() }
        waitForText("Sign in with your work email")
        compose.onNodeWithText("Sign in with your work email").performClick()

        waitForText("Welcome back")
        // The refused session's workspace goes with it: the next person signs in to their own.
        compose.onNodeWithText("Email").performTextReplacement("david@maji.test")
        compose.onNodeWithText("Password").performTextInput("david-pass-4")
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        assertEquals(2L, graph.session.session.value.workspaceId)
    }
}
