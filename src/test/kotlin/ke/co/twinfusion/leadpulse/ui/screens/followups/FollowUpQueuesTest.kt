/*
 * Drives the follow-ups screen end to end against the stub server. First, an edit made as another
 * device moves one seeded follow-up to late today. The app then signs in and syncs, and the test
 * checks three things: the tab labels with their counts, what the Overdue tab shows, and what the
 * calendar day view shows. The server edit has to happen before signInAndSyncFromHome, so that the
 * first sync pulls in the new due time.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ke.co.twinfusion.leadpulse.AppTest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class FollowUpQueuesTest : AppTest() {

    @Test
    fun theTabsShowTheirCountsAndTheDayViewListsTheDay() {
        // The seed's upcoming follow-up falls due late today; the other one stays overdue.
        val quote = stub.withStore { s -> s.table("follow_ups").first { it.fields["title"].toString().contains("quote") }.uuid!! }
        // 23:59 in the system zone keeps the item due today. Unless the run falls in the last
        // minute of the day, it is also not yet past due, so it counts under Today rather than
        // Overdue.
        val lateToday = LocalDate.now().atTime(LocalTime.of(23, 59)).atZone(ZoneId.systemDefault()).toInstant()
        stub.editAsOtherDevice("follow_ups", quote, buildJsonObject { put("due_at", lateToday.toString()) })
        signInAndSyncFromHome()
        waitForText("1 overdue")

        compose.onNodeWithText("Follow-ups").performClick()
        waitForText("Today (1)")
        compose.onNodeWithText("Bring the quote").assertExists()
        compose.onNodeWithText("Upcoming").assertExists()
        compose.onNodeWithText("Completed").assertExists()
        compose.onNodeWithText("Overdue (1)").performClick()
        waitForText("Call back about the pump")

        // The day view shows the item due today but not the overdue one, which belongs to an
        // earlier day.
        compose.onNodeWithContentDescription("Calendar").performClick()
        waitForText("1 scheduled")
        compose.onNodeWithText("Bring the quote").assertExists()
        compose.onNodeWithText("Call back about the pump").assertDoesNotExist()
    }
}
