/*
 * Submits Market stall sign-up with the phone left empty. It checks that the required-field
 * message shows and that no submission or lead with the typed name reaches the local database.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ke.co.twinfusion.leadpulse.DataModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequiredFieldTest : CaptureTest() {

    @Test
    fun anEmptyRequiredFieldShowsItsMessageAndSavesNothing() {
        openForm("Market stall sign-up")
        waitForText("Town")
        type("Name *", "Wanjiru Otieno")
        compose.onNodeWithText("Sign up").performClick()

        waitForText("Phone is required.")
        // Reads the app's own database rather than the stub, since the save is refused on the
        // device.
        val db = DataModule.get(compose.activity).database
        runBlocking {
            // first() takes the current list from the recent-submissions flow, which must be
            // empty.
            assertTrue(db.submissionDao().observeRecent().first().isEmpty())
            assertTrue(db.leadDao().findAllForDuplicateCheck().none { it.name == "Wanjiru Otieno" })
        }
    }
}
