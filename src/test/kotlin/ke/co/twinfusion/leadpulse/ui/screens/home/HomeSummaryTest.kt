/*
 * Checks the home summary after sign-in and the first sync: the weekly and monthly lead counts and
 * the overdue count. Further down the list, it checks the overdue follow-up card with its
 * follow-up count and the name of its lead.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ke.co.twinfusion.leadpulse.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSummaryTest : AppTest() {

    @Test
    fun homeShowsTheCountsAndTheOverdueFollowUp() {
        signInAndSyncFromHome()

        // Amina owns one (won) lead of three; one seed follow-up is past due, none due today.
        waitForText("3 new this week")
        compose.onNodeWithText("My leads").assertExists()
        compose.onNodeWithText("1 overdue").assertExists()
        compose.onNodeWithText("1 won this month").assertExists()
        // The follow-up card and its lead row lie below the summary, so the scrollable container
        // is scrolled until the card's title is composed.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Call back about the pump"))
        compose.onNodeWithText("1 follow-up(s)").assertExists()
        compose.onNodeWithText("Grace Achieng").assertExists()
    }
}
