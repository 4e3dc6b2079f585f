/*
 * Tests RoomFollowUpsStore over a real DataGraph. One lead gets three follow-ups: two days past
 * due, at the last millisecond of today, and three days ahead. That puts exactly one in each of
 * Overdue, Today and Upcoming. Completing the overdue one moves it to Done and raises the
 * completed count. Rescheduling the upcoming one changes its notes to the reason given.
 */
package ke.co.twinfusion.leadpulse.ui.state

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomFollowUpsStoreTest {

    private val data = DataGraph(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun countsAndListsByScopeAndCompletesOne() = runBlocking {
        val lead = data.leadRepository.createLead("Wanjiku Farm Supplies", geo = null, deviceId = "d")
        val now = System.currentTimeMillis()
        // The minus 1 implies the second value of todayBounds is the first instant after today, so
        // the result is the last millisecond that still counts as today.
        val endOfToday = todayBounds(now).second - 1
        // 86_400_000 ms is one day, so now minus two days is past due. The !! makes a null key
        // from schedule fail the test at this line.
        val overdue = data.followUpRepository.schedule(lead, "Chase quote", dueAt = now - 2 * 86_400_000L)!!
        data.followUpRepository.schedule(lead, "Call today", dueAt = endOfToday)
        val visit = data.followUpRepository.schedule(lead, "Visit", dueAt = now + 3 * 86_400_000L)!!
        // Both flows hold constant values, so nothing the store reads from them changes during the
        // test.
        val store = RoomFollowUpsStore(data, MutableStateFlow(7L), MutableStateFlow("d"))

        // The three scheduled items give one in each active bucket, and none are completed yet.
        assertEquals(FollowUpCounts(today = 1, overdue = 1, upcoming = 1, completed = 0), store.observeCounts().first())
        val row = store.observe(FollowUpScope.OVERDUE).first().single()
        assertEquals(listOf(overdue, "Chase quote", lead, "Wanjiku Farm Supplies"), listOf(row.key, row.title, row.leadKey, row.leadName))
        assertEquals(listOf("Call today"), store.observe(FollowUpScope.TODAY).first().map { it.title })
        assertEquals(listOf("Visit"), store.observe(FollowUpScope.UPCOMING).first().map { it.title })

        store.complete(overdue, "reached", logActivity = false)

        // Only the overdue bucket empties and the completed count rises; today and upcoming are
        // untouched by the completion.
        assertEquals(FollowUpCounts(today = 1, overdue = 0, upcoming = 1, completed = 1), store.observeCounts().first())
        val done = store.observe(FollowUpScope.DONE).first().single()
        assertEquals(listOf(overdue, "reached", true), listOf(done.key, done.outcome, done.isDone))

        store.reschedule(visit, now + 4 * 86_400_000L, "Client travelling")

        // After the move to four days out, the follow-up is still the only one in Upcoming, and
        // the reason passed to reschedule is what its notes now read.
        assertEquals("Client travelling", store.observe(FollowUpScope.UPCOMING).first().single().notes)
    }
}
