package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ke.co.twinfusion.leadpulse.AppTest
import kotlinx.coroutines.runBlocking

/** Signs in as Amina, pulls the seed (forms, leads) and opens a form from the Capture tab. */
abstract class CaptureTest : AppTest() {

    fun openForm(name: String) {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        compose.onNodeWithText("Capture").performClick()
        waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** Opens a dropdown by its label and picks [option]. */
    fun choose(label: String, option: String) {
        compose.onNode(hasText(label) and hasClickAction()).performClick()
        compose.onNodeWithText(option).performClick()
    }

    /** Past the customer page of "Home solar visit": a product, an outcome and what it asks for, consent, then save. */
    fun finishVisit(outcome: String = "interested", answerOutcome: () -> Unit = {}) {
        compose.onNodeWithText("Next").performClick()
        waitForText("Quantity")
        choose("Product", "Home kit")
        compose.onNodeWithText("Next").performClick()
        waitForText(outcome)
        compose.onNodeWithText(outcome).performClick()
        answerOutcome()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Save visit").performClick()
    }
}
