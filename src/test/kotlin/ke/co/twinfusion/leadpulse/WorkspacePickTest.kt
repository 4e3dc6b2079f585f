/*
 * Follows a user who belongs to two workspaces. After sign-in a picker lists both, and choosing
 * one loads that workspace's details into the session. More's Change entry reopens the picker so
 * the user can switch. Each choice is checked twice: on screen through the timezone and currency
 * shown under More, and in graph.session through the workspace id, plan and media-upload flag.
 */
package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspacePickTest : AppTest() {

    @Test
    fun aUserOfTwoWorkspacesPicksOneAndChangesIt() {
        signIn("carol@both.test", "carol-pass-3")
        waitForText("Maji Water Uganda")

        // The stand-in answers nothing while its store is held: auth/me is still in flight when
        // the shell takes the picker's place.
        stub.withStore {
            compose.onNodeWithText("Maji Water Uganda").performClick()
            waitForText("Follow-ups")
        }

        assertEquals(2L, graph.session.session.value.workspaceId)
        compose.onNodeWithText("More").performClick()
        waitForText("Africa/Kampala")
        waitForText("UGX")
        val maji = graph.session.session.value
        // Maji is on the starter plan with media uploads off. The later check expects the opposite
        // for Jua.
        assertEquals(listOf("starter", false), listOf(maji.tenant?.plan, maji.features.mediaUploads))

        // More → Workspace → Change: the picker again, and the other workspace's details after it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Change"))
        // performScrollToNode has already scrolled the list to Change, and performScrollTo makes
        // the node itself visible before the click.
        compose.onNodeWithText("Change").performScrollTo().performClick()
        waitForText("Jua Solar Kenya")
        compose.onNodeWithText("Jua Solar Kenya").performClick()
        waitForText("Follow-ups")
        compose.onNodeWithText("More").performClick()
        waitForText("Africa/Nairobi")
        val session = graph.session.session.value
        // Workspace 1 is Jua Solar Kenya: KES, the business plan and media uploads on.
        assertEquals(listOf(1L, "KES", "business", true), listOf(session.workspaceId, session.currency, session.tenant?.plan, session.features.mediaUploads))
    }
}
