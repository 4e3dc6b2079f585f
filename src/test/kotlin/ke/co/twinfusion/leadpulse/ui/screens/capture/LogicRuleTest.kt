/*
 * Checks a logic rule in the live capture UI. On the second page of Home solar visit, picking
 * Nothing yet for Product removes Quantity from the screen.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogicRuleTest : CaptureTest() {

    @Test
    fun choosingNoProductHidesTheQuantity() {
        openForm("Home solar visit")
        waitForText("Full name")
        type("Full name *", "Otieno Baraka")
        type("Phone *", "+254711000222")
        compose.onNodeWithText("Next").performClick()

        waitForText("Quantity")
        choose("Product", "Nothing yet")

        // Seeing the chosen option confirms the pick took effect before checking that Quantity is
        // gone.
        compose.onNodeWithText("Nothing yet").assertIsDisplayed()
        compose.onNodeWithText("Quantity").assertDoesNotExist()
    }
}
