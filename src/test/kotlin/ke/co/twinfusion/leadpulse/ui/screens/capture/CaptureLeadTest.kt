/*
 * Drives the capture UI end to end under Robolectric. It submits a Market stall sign-up, then a
 * Home solar visit with the callback outcome, and opens the first lead's details. It then runs a
 * sync and reads the stub server's store to check what arrived. The stub rows are read as JSON,
 * and the submissions and follow_ups rows are matched to a lead through lead_uuid.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import ke.co.twinfusion.leadpulse.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureLeadTest : CaptureTest() {

    @Test
    fun filledFormsBecomeLeadsThatSync() {
        openForm("Market stall sign-up")
        waitForText("Town")
        type("Name *", "Wanjiru Otieno")
        type("Phone *", "+254733444555")
        type("Town", "Nakuru")
        compose.onNodeWithText("Sign up").performClick()

        // "Home solar visit" maps its quote total onto the lead's value; its callback rule shows
        // "Call back on" and "How", and the lead gets its follow-up.
        waitForText("Home solar visit")
        // Waiting for the other form's name first shows the list is back before it is tapped.
        compose.onNodeWithText("Home solar visit").performClick()
        waitForText("Full name")
        type("Full name *", "Akinyi Odhiambo")
        type("Phone *", "+254755666777")
        // The lambda answers what the callback outcome reveals: a date through the picker's Today
        // entry, then the phone choice.
        finishVisit(outcome = "callback") {
            compose.onNodeWithText("Choose a date").performScrollTo().performClick()
            compose.onNode(hasText("Today", substring = true)).performClick()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("phone").performScrollTo().performClick()
        }

        waitForText("Market stall sign-up")
        compose.onNodeWithText("Leads").performClick()
        waitForText("Wanjiru Otieno")
        compose.onNodeWithText("Wanjiru Otieno").performClick()
        waitForText("Lead details")
        // The details screen must scroll to reveal the town answer typed into the form.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Nakuru"))

        // The sync is called directly and awaited, so the stub already holds the rows when
        // withStore reads them.
        runBlocking { graph.sync.syncNow() }
        // single fails if the name matches no row or several, so a lead pushed twice would fail
        // the test.
        val lead = stub.withStore { s -> s.table("leads").single { it.str("name") == "Wanjiru Otieno" }.json() }
        assertEquals("+254733444555", lead.str("phone"))
        val submission = stub.withStore { s -> s.table("submissions").single { it.str("lead_uuid") == lead.str("uuid") }.json() }
        // The town answer travels in the submission's data object, keyed town.
        assertEquals("Nakuru", submission.getValue("data").jsonObject.str("town"))
        val visit = stub.withStore { s -> s.table("leads").single { it.str("name") == "Akinyi Odhiambo" }.json() }
        assertEquals(35000.0, visit.getValue("value").jsonPrimitive.double, 0.0)
        val followUp = stub.withStore { s -> s.table("follow_ups").single { it.str("lead_uuid") == visit.str("uuid") }.json() }
        // The option tapped was phone, while the stored follow-up type is call.
        assertEquals("call", followUp.str("type"))
    }
}
