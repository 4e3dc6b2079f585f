/*
 * Creates a sync conflict and resolves it with Keep server. The app changes a lead's stage locally
 * to 3, while an edit made as another device sets the server copy to 4. Pushing then produces a
 * conflict, listed under Needs your decision in the sync centre. Choosing Keep server clears it,
 * and the local lead ends on the server's stage, 4.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.ui.state.LeadFilter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeepServerTest : AppTest() {

    @Test
    fun aServerConflictShowsInTheSyncCentreAndKeepServerResolvesIt() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        // Waiting for a list that contains this lead guards against reading the flow before the
        // synced rows are in.
        val lead = runBlocking { graph.leads.observeLeads(LeadFilter()).first { rows -> rows.any { it.name == "Grace Achieng" } } }
            .first { it.name == "Grace Achieng" }
        // The stub edit needs the server-side uuid, so it comes from the stub's own leads table
        // and not from the local key.
        val uuid = stub.withStore { s -> s.table("leads").first { it.str("name") == "Grace Achieng" }.uuid!! }
        runBlocking { graph.leads.changeStage(lead.key, stageId = 3) }
        // Both edits happen before any push, so on the next sync the queued local change meets a
        // server copy that has already moved.
        stub.editAsOtherDevice("leads", uuid, buildJsonObject { put("stage_id", 4) })

        compose.onNodeWithContentDescription("Tap to sync now", substring = true).performClick()
        waitForText("Outbox")
        compose.onNodeWithText("Sync now").performClick()
        waitForText("Needs your decision")
        compose.onNodeWithText("Keep server").performScrollTo().performClick()

        waitForText("All caught up")
        assertEquals(0, compose.onAllNodesWithText("Needs your decision").fetchSemanticsNodes().size)
        val stage = runBlocking { graph.leads.observeLeads(LeadFilter()).first().first { it.name == "Grace Achieng" }.stageId }
        // 4L matches the value the other device wrote, which shows that Keep server replaced the
        // local 3.
        assertEquals(4L, stage)
    }
}
