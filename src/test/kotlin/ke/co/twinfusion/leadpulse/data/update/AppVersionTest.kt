/*
 * Checks AppVersion. Segments compare as numbers, so 0.1.10 beats 0.1.9. A leading v and a -beta+5
 * tail still parse, and 1.2 equals 1.2.0. An empty segment, a word or five segments give no order
 * and are never newer.
 */
package ke.co.twinfusion.leadpulse.data.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppVersionTest {

    @Test
    fun comparesSegmentsAsNumbers() {
        assertTrue(AppVersion.isNewer("0.1.10", "0.1.9"))
        assertTrue(AppVersion.isNewer("v1.2.3-beta+5", "1.2.2"))
        assertEquals(0, AppVersion.compare("1.2", "1.2.0"))
        assertFalse(AppVersion.isNewer("1.2.0", "1.2"))
    }

    @Test
    fun unreadableVersionIsNeverAnUpdate() {
        assertNull(AppVersion.compare("1..2", "1.0"))
        assertFalse(AppVersion.isNewer("latest", "1.0.0"))
        assertFalse(AppVersion.isNewer("1.2.3.4.5", "1.0.0"))
    }
}
