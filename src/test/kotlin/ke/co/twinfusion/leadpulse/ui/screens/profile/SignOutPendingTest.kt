/*
 * Checks that sign-out is held back while the outbox has an unsynced change. A stage change on the
 * first lead queues one mutation, and the sign-out dialog then reports that change and keeps its
 * confirm button disabled. After a sync empties the queue, the dialog shows a different warning
 * and the confirm button is enabled. Signing out then returns to the sign-in screen.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.ui.state.LeadFilter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignOutPendingTest : AppTest() {

    @Test
    fun signOutWithAPendingChangeIsRefusedUntilSynced() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        // first with isNotEmpty skips any empty emission from before the synced rows arrive, then
        // the first lead in the list is used.
        val lead = runBlocking { graph.leads.observeLeads(LeadFilter()).first { it.isNotEmpty() } }.first()
        runBlocking { graph.leads.changeStage(lead.key, stageId = 3) }

        compose.onNodeWithText("More").performClick()
        waitForText("Queued changes")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Clear local data"))
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("You still have 1 change(s)")
        // The screen's Sign out button and the dialog's share the same text, so
        // hasAnyAncestor(isDialog()) limits the match to the dialog's button. The interaction is
        // matched again at each use, so it works for both openings of the dialog.
        val confirm = compose.onNode(hasText("Sign out") and hasAnyAncestor(isDialog()))
        confirm.assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()

        // Syncing here pushes the queued stage change, which is what enables the confirm button on
        // the second attempt.
        runBlocking { graph.sync.syncNow() }
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("You will need a network to sign back in.")
        confirm.assertIsEnabled().performClick()
        waitForText("Welcome back")
    }
}
