/*
 * Queues a stage change for one lead, then opens the sync centre from the sync status control and
 * confirms the lead is listed in the outbox. It then presses Sync now. Once the screen reads All
 * caught up, the stub server's record must hold the new stage_id.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.ui.state.LeadFilter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncNowTest : AppTest() {

    @Test
    fun syncNowPushesAQueuedChangeAndTheOutboxEmpties() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        val lead = runBlocking { graph.leads.observeLeads(LeadFilter()).first { rows -> rows.any { it.name == "Joseph Mwangi" } } }
            .first { it.name == "Joseph Mwangi" }
        runBlocking { graph.leads.changeStage(lead.key, stageId = 2) }

        // substring matching lets the content description contain more words than this phrase.
        compose.onNodeWithContentDescription("Tap to sync now", substring = true).performClick()
        waitForText("Outbox")
        waitForText("Joseph Mwangi")
        compose.onNodeWithText("Sync now").performClick()
        waitForText("All caught up")

        val uuid = stub.withStore { s -> s.table("leads").first { it.str("name") == "Joseph Mwangi" }.uuid!! }
        // jsonPrimitive.content gives the field's text form, so the stage value 2 is compared as
        // the string "2".
        assertEquals("2", stub.record("leads", uuid)!!["stage_id"]!!.jsonPrimitive.content)
    }
}
