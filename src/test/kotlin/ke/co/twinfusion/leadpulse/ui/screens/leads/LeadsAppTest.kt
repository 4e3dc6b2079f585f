package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ke.co.twinfusion.leadpulse.AppTest
import kotlinx.coroutines.runBlocking

/** The app signed in as Amina (workspace 1, manager), on the Leads tab once the seed has synced. */
abstract class LeadsAppTest : AppTest() {

    fun openLeads() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        runBlocking { graph.sync.syncNow() }
        compose.onNodeWithText("Leads").performClick()
        waitForText("Joseph Mwangi")
    }

    fun openLead(name: String) {
        openLeads()
        compose.onNodeWithText(name).performClick()
        waitForText("Overview")
    }
}
