/*
 * Saves a visit whose phone belongs to a lead already known to the app and expects the duplicate
 * warning to name that lead, even though the typed name differs.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuplicatePhoneTest : CaptureTest() {

    @Test
    fun aKnownPhoneShowsTheDuplicateWarning() {
        openForm("Home solar visit")
        waitForText("Full name")
        type("Full name *", "J. Mwangi")
        type("Phone *", "+254722111001")
        finishVisit()

        waitForText("Possible duplicate")
        waitForText("Joseph Mwangi")
    }
}
