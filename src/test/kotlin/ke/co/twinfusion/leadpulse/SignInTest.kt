/*
 * Walks the sign-in form through its states. The button starts disabled while the fields are
 * empty, a wrong password shows the server's refusal text, and the right password reaches the
 * shell.
 */
package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    @Test
    fun signedOutUserSignsInToTheShell() {
        waitForText("Welcome back")
        compose.onNodeWithText("Sign in").assertIsNotEnabled()

        signIn("amina@jua.test", "wrong-pass")
        waitForText("Those credentials do not match our records.")

        // Only the password is cleared. The email typed by signIn stays in its field for the
        // second attempt.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("amina-pass-1")
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Follow-ups")
        compose.onNodeWithText("More").assertExists()
    }
}
