/*
 * Moves a lead to the Lost stage through the Change stage dialog and checks that a reason is
 * required: Move stays disabled until the reason field has text. Afterwards, the reason appears on
 * the lead's detail screen under Lost reason and inside the payload of a queued leads mutation.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import ke.co.twinfusion.leadpulse.DataModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LostStageTest : LeadsAppTest() {

    @Test
    fun aLostStageAsksForTheReasonAndKeepsIt() {
        openLead("Grace Achieng")

        compose.onNodeWithText("Stage").performScrollTo().performClick() // the action row scrolls sideways
        waitForText("Change stage")
        compose.onNodeWithText("Lost").performClick()
        // Picking Lost alone must not allow the move; the empty reason field is what keeps Move
        // disabled.
        compose.onNodeWithText("Move").assertIsNotEnabled()
        compose.onNodeWithText("Why was it lost?").performTextInput("Bought from a competitor")
        compose.onNodeWithText("Move").performClick()

        waitForText("Lost")
        // The reason row sits lower on the detail screen, so the scrollable container is scrolled
        // to it before the label is checked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Bought from a competitor"))
        compose.onNodeWithText("Lost reason").assertExists()
        val queued = runBlocking { DataModule.get(compose.activity).database.mutationQueueDao().nextBatch() }
        // The payload check passes if any queued leads row contains the reason text, and the whole
        // batch is printed on failure.
        assertTrue(queued.toString(), queued.any { it.table == "leads" && "Bought from a competitor" in it.payloadJson })
    }
}
