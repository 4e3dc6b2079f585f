/*
 * Turns off follow-up reminders on the More screen, recreates the activity, and checks that the
 * switch is still off. It then builds a fresh ApiSessionStore over the same token store, to show
 * the value reached storage and is not only held in memory by the live store.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ke.co.twinfusion.leadpulse.AppTest
import ke.co.twinfusion.leadpulse.DataModule
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.ui.state.ApiSessionStore
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationPrefsTest : AppTest() {

    @Test
    fun notificationPreferencesPersistAcrossARestart() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")
        compose.onNodeWithText("More").performClick()
        waitForText("Queued changes")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Follow-up reminders"))
        val reminders = compose.onAllNodes(isToggleable()).onFirst()
        reminders.performScrollTo().performClick()
        // The click only starts the change. Waiting for the session flow to read false keeps the
        // recreate from racing the write.
        compose.waitUntil { !graph.session.notificationPrefs.value.followUpReminders }

        compose.activityRule.scenario.recreate()
        // After recreate, the app may come back on the More screen or elsewhere, so More is tapped
        // only when Queued changes is not already on screen.
        if (compose.onAllNodesWithText("Queued changes").fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithText("More").performClick()
        }
        waitForText("Queued changes")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Follow-up reminders"))
        
        // reminders is reused after the recreate. A SemanticsNodeInteraction matches its node
        // again at each action, so it finds the switch in the new tree.
        reminders.performScrollTo().assertIsOff()

        val tokens = DataModule.get(compose.activity).sessionStore
        // A store built now has only persisted data to read, so a false value here means the
        // preference was saved.
        val fresh = ApiSessionStore(compose.activity, tokens, { base -> ApiClient(tokens, base) })
        assertFalse(fresh.notificationPrefs.value.followUpReminders)
    }
}
