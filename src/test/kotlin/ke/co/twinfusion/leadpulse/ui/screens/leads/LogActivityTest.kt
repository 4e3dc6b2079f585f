/*
 * Logs a visit with an Interested outcome and a note from a lead's detail screen. It then checks
 * that the note shows on the Timeline tab and that a queued mutation for the activities table
 * carries the note text in its JSON payload.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import ke.co.twinfusion.leadpulse.DataModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogActivityTest : LeadsAppTest() {

    @Test
    fun aLoggedVisitJoinsTheTimelineAndTheOutbox() {
        openLead("Grace Achieng")

        compose.onNodeWithText("Log").performClick()
        waitForText("Log activity")
        compose.onNodeWithText("Visit").performClick()
        compose.onNodeWithText("Interested").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Wants a quote for the pump")
        // Save can sit below the visible part of the sheet, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("Save").performScrollTo().performClick()

        compose.onNodeWithText("Timeline").performClick()
        waitForText("Wants a quote for the pump")
        val queued = runBlocking { DataModule.get(compose.activity).database.mutationQueueDao().nextBatch() }
        // queued.toString() is the failure message, so a failing run prints everything that was
        // queued. Matching on the raw payload text keeps the check independent of the JSON's field
        // names.
        assertTrue(queued.toString(), queued.any { it.table == "activities" && "Wants a quote for the pump" in it.payloadJson })
    }
}
