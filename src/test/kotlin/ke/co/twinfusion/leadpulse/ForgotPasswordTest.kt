/*
 * Drives the sign-in screen's "Forgot password?" link twice: with no email it shows a prompt, and
 * after an email is typed it shows the reset notice.
 */
package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest : AppTest() {

    @Test
    fun theForgotPasswordLinkAsksForAReset() {
        compose.onNodeWithText("Forgot password?").performClick()
        waitForText("Enter your email address first.")

        compose.onNodeWithText("Email").performTextInput("amina@jua.test")
        compose.onNodeWithText("Forgot password?").performClick()

        waitForText("a reset link is on its way")
        assertEquals(listOf("amina@jua.test"), stub.withStore { it.passwordResets.toList() })
    }
}
