/*
 * Completes the overdue seeded follow-up from the home screen with the Connected outcome, then
 * checks three places: the Completed tab of the follow-ups screen, the local mutation queue, and
 * the stub server after a sync. The queue is read before syncNow runs, while the completion is
 * still waiting to be pushed.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.DataModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompleteFollowUpTest : AppTest() {

    @Test
    fun completingWithAnOutcomeMovesItToDoneQueuesItAndKeepsItsNotes() {
        signInAndSyncFromHome()
        waitForText("1 overdue")
        // The follow-up card sits further down the scrollable home list, so it is scrolled into
        // view before its Mark complete button is clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Call back about the pump"))

        compose.onNodeWithContentDescription("Mark complete").performClick()
        compose.onNodeWithText("Connected").performClick()
        compose.onNodeWithText("Complete").performClick()

        compose.onNodeWithText("Follow-ups").performClick()
        waitForText("Completed (1)")
        compose.onNodeWithText("Completed (1)").performClick()
        waitForText("Outcome: Connected")
        compose.onNodeWithText("Call back about the pump").assertExists()
        val queued = runBlocking { DataModule.get(compose.activity).database.mutationQueueDao().observeAll().first() }
        // Exactly one queued mutation is expected, a complete action on follow_ups, with no second
        // row for the same completion.
        assertEquals(listOf("follow_ups complete"), queued.map { "${it.table} ${it.action}" })
        // Completed with the notes field empty, it keeps its notes on the server.
        runBlocking { graph.sync.syncNow() }
        // single fails the test if the server holds zero follow-ups with this title, or more than
        // one.
        val serverCopy = stub.withStore { s -> s.table("follow_ups").single { it.str("title") == "Call back about the pump" } }
        assertEquals("done" to "Has the pump quote ready", serverCopy.str("status") to serverCopy.str("notes"))
    }
}
