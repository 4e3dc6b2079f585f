package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ke.co.twinfusion.leadpulse.stub.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureLeadTest : CaptureTest() {

    @Test
    fun aFilledFormBecomesALeadThatSyncs() {
        openForm("Market stall sign-up")
        waitForText("Town")
        type("Name *", "Wanjiru Otieno")
        type("Phone *", "+254733444555")
        type("Town", "Nakuru")
        compose.onNodeWithText("Sign up").performClick()

        waitForText("Home solar visit")
        compose.onNodeWithText("Leads").performClick()
        waitForText("Wanjiru Otieno")
        compose.onNodeWithText("Wanjiru Otieno").performClick()
        waitForText("Lead details")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Nakuru"))

        runBlocking { graph.sync.syncNow() }
        val lead = stub.withStore { s -> s.table("leads").single { it.str("name") == "Wanjiru Otieno" }.json() }
        assertEquals("+254733444555", lead.str("phone"))
        val submission = stub.withStore { s -> s.table("submissions").single().json() }
        assertEquals(lead.str("uuid"), submission.str("lead_uuid"))
        assertEquals("Nakuru", submission.getValue("data").jsonObject.str("town"))
    }
}
