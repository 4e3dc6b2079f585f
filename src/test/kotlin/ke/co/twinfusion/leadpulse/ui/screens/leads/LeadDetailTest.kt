package ke.co.twinfusion.leadpulse.ui.screens.leads

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeadDetailTest : LeadsAppTest() {

    @Test
    fun opensOverviewAndTimelineAndDialsTheLead() {
        openLead("Joseph Mwangi")
        waitForText("Mwangi Hardware")
        compose.onNodeWithText("Lead details").assertExists()
        compose.onNodeWithText("Walk in").assertExists()

        compose.onNodeWithText("Timeline").performClick()
        waitForText("Roof faces north, good for two panels.")

        compose.onNodeWithText("Call").performClick()
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+254722111001", dial.dataString)
    }
}
