/*
 * This seed user has two-step verification on, so a correct password leads to a code prompt.
 * Entering the code then finishes sign-in into the shell.
 */
package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoStepSignInTest : AppTest() {

    @Test
    fun theSecondStepCodeFinishesSignIn() {
        signIn("brian@jua.test", "brian-pass-2")
        waitForText("Two-step verification")

        compose.onNodeWithText("Verification code").performTextInput("246810")
        compose.onNodeWithText("Finish sign-in").performClick()

        waitForText("Follow-ups")
    }
}
