/*
 * Reschedules the overdue seeded follow-up to tomorrow from the home screen, then checks where it
 * lands. The Upcoming tab grows to two items, today's calendar page is empty, and the next day
 * lists it as the only scheduled item.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ke.co.twinfusion.leadpulse.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RescheduleFollowUpTest : AppTest() {

    @Test
    fun reschedulingMovesItToTheNewDay() {
        signInAndSyncFromHome()
        waitForText("1 overdue")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Call back about the pump"))

        compose.onNodeWithContentDescription("Reschedule").performClick()
        compose.onNodeWithText("Tomorrow").performClick()
        // The dialog can show Reschedule as text in more than one place. Adding hasClickAction
        // narrows the match to the confirm button.
        compose.onNode(hasText("Reschedule") and hasClickAction()).performClick()

        compose.onNodeWithText("Follow-ups").performClick()
        waitForText("Upcoming (2)")
        compose.onNodeWithContentDescription("Calendar").performClick()
        // With the only overdue item moved to tomorrow, today's page has nothing left, which
        // confirms the item left its old day.
        waitForText("Nothing on this day")
        compose.onNodeWithContentDescription("Next day").performClick()
        waitForText("Call back about the pump")
        compose.onNodeWithText("1 scheduled").assertExists()
    }
}
