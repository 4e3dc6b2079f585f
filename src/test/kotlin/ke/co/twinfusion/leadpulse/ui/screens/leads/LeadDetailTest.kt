/*
 * Opens a seeded lead's detail screen and checks that the email action, the Navigate there action
 * and the Call button each hand off to another app through an Intent. Robolectric's shadow
 * activity records each started Intent instead of launching it, and each check follows its own
 * click so the Intent it reads belongs to that click. Between the hand-offs, the test visits the
 * Timeline tab to confirm a seeded note is listed.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeadDetailTest : LeadsAppTest() {

    @Test
    fun opensOverviewAndTimelineDialsEmailsAndNavigatesToTheLead() {
        openLead("Joseph Mwangi")
        waitForText("Mwangi Hardware")
        compose.onNodeWithText("Lead details").assertExists()
        // The source shows in the Lead details card and again in the Contact card.
        assertEquals(2, compose.onAllNodesWithText("Walk in").fetchSemanticsNodes().size)

        // The Contact card writes an email; "Where it was captured" navigates there.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Email Joseph Mwangi"))
        compose.onNodeWithContentDescription("Email Joseph Mwangi").performClick()
        val email = shadowOf(compose.activity).nextStartedActivity
        // ACTION_SENDTO with a mailto URI targets email apps. The address is taken from the lead's
        // stored email.
        assertEquals(Intent.ACTION_SENDTO to "mailto:joseph@mwangi.test", email.action to email.dataString)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Navigate there"))
        compose.onNodeWithText("Navigate there").performClick()
        val navigate = shadowOf(compose.activity).nextStartedActivity
        // A google.navigation URI with q set to latitude and longitude opens turn-by-turn
        // navigation. The numbers are the coordinates stored where the lead was captured.
        assertEquals(Intent.ACTION_VIEW to "google.navigation:q=-1.2841,36.8233", navigate.action to navigate.dataString)

        compose.onNodeWithText("Timeline").performClick()
        waitForText("Roof faces north, good for two panels.")

        compose.onNodeWithText("Call").performClick()
        val dial = shadowOf(compose.activity).nextStartedActivity
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call
        // itself.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+254722111001", dial.dataString)
    }
}
