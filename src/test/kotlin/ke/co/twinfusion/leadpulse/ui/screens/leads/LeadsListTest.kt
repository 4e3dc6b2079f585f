/*
 * Exercises search, stage filtering and sorting on the leads list for the three seeded leads. Each
 * step waits for the result-count text before it checks rows, because the list updates
 * asynchronously. Each step also ends by getting back to the full count of three. The sort check
 * compares on-screen row positions rather than text order.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeadsListTest : LeadsAppTest() {

    @Test
    fun findsByTextAndStageAndSortsByName() {
        openLeads()
        waitForText("3 leads")

        compose.onNode(hasSetTextAction()).performTextInput("kamau farms")
        waitForText("1 lead")
        compose.onAllNodesWithText("Joseph Mwangi").assertCountEquals(0)
        compose.onNodeWithText("Peter Kamau").assertExists()
        compose.onNodeWithContentDescription("Clear search").performClick()
        waitForText("3 leads")

        compose.onNodeWithText("Filters").performClick()
        waitForText("Filter leads")
        // Contacted appears as a selectable chip in more than one filter group. onFirst picks the
        // Stage group's chip, which relies on Stage being laid out before Status.
        compose.onAllNodes(hasText("Contacted") and isSelectable()).onFirst().performClick() // Stage comes before Status
        compose.onNodeWithText("Apply").performClick()
        waitForText("1 lead")
        compose.onNodeWithText("Grace Achieng").assertExists()
        // Once a filter is applied, the Filters button label carries the number of active filters,
        // here one.
        compose.onNodeWithText("Filters (1)").performClick()
        compose.onNodeWithText("Clear all").performClick()
        waitForText("3 leads")

        compose.onNodeWithText("Sort: Recently updated").performClick()
        compose.onAllNodesWithText("Apply")[2].performClick() // rows follow LeadSort: the third is Name A–Z
        waitForText("Sort: Name A–Z")
        // The re-sorted rows arrive through a new flow, a moment after the chip changes.
        val end = System.currentTimeMillis() + 5_000
        fun tops() = listOf("Grace Achieng", "Joseph Mwangi", "Peter Kamau")
            .map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Polls every 50 ms for up to five seconds. If the order never settles, the final assert
        // reports the last order seen.
        while (tops() != tops().sorted() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(tops().sorted(), tops())
    }
}
