/*
 * Schedules a follow-up for next week from a lead's detail screen and checks that its title
 * appears on the Follow-ups tab.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleFollowUpTest : LeadsAppTest() {

    @Test
    fun aScheduledFollowUpShowsOnTheLeadsTab() {
        openLead("Peter Kamau")

        compose.onNodeWithText("Follow-up").performScrollTo().performClick() // the action row scrolls sideways
        waitForText("Schedule a follow-up")
        // The sheet has more than one text field. The first one receives the title.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Send the warranty papers")
        compose.onNodeWithText("Next week").performClick()
        compose.onNodeWithText("Schedule").performScrollTo().performClick()

        compose.onNodeWithText("Follow-ups").performClick()
        // The title shows up without a sync call, so the tab is reading the follow-up that was
        // written locally.
        waitForText("Send the warranty papers")
    }
}
