package ke.co.twinfusion.leadpulse

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspacePickTest : AppTest() {

    @Test
    fun aUserOfTwoWorkspacesPicksOne() {
        signIn("carol@both.test", "carol-pass-3")
        waitForText("Maji Water Uganda")

        compose.onNodeWithText("Maji Water Uganda").performClick()

        waitForText("Follow-ups")
        assertEquals(2L, graph.session.session.value.workspaceId)
    }
}
