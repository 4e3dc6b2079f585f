/*
 * Checks how the follow-up DAO's queries split one set of rows by due time against a fixed now:
 * overdue, due within today's window, upcoming, and done. The expected lists also fix each query's
 * sort order and whether it includes completed rows.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FollowUpDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), LeadPulseDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.followUpDao()

    @After fun close() = db.close()

    @Test
    fun followUpsSplitIntoTodayOverdueUpcomingAndDoneByDueTime() = runBlocking {
        val hour = 3_600_000L
        // Rounds a fixed epoch-millis instant down to a multiple of 24 hours, which is a UTC
        // midnight. now is then UTC noon, and every offset below falls on the intended day.
        val dayStart = 1_750_000_000_000L / (24 * hour) * (24 * hour)
        val now = dayStart + 12 * hour
        // Offsets from noon: overdue is 26 h back, on the previous day; today is 3 h ahead;
        // upcoming is 50 h ahead, two days on. The two done rows fall earlier today.
        dao.upsertAll(listOf(
            FollowUpEntity("overdue", title = "Call back", dueAt = now - 26 * hour),
            FollowUpEntity("today", title = "Visit", dueAt = now + 3 * hour),
            FollowUpEntity("upcoming", title = "Demo", dueAt = now + 50 * hour),
            FollowUpEntity("done", title = "Quote", dueAt = now - 2 * hour, status = "done", completedAt = now - hour),
            FollowUpEntity("done-earlier", title = "Intro", dueAt = now - 5 * hour, status = "done", completedAt = now - 4 * hour),
        ))

        fun ids(list: List<FollowUpEntity>) = list.map { it.localId }
        // Only the open row before now is overdue. The done rows are also past due but are left
        // out.
        assertEquals(listOf("overdue"), ids(dao.observeOverdue(now).first()))
        assertEquals(1, dao.observeOverdueCount(now).first())
        // The today window runs from dayStart to one millisecond before the next midnight. It
        // includes done rows, ordered by due time: done-earlier at 07:00, done at 10:00, today at
        // 15:00.
        assertEquals(listOf("done-earlier", "done", "today"), ids(dao.observeDueBetween(dayStart, dayStart + 24 * hour - 1).first()))
        // Upcoming also holds today's open row, since it is due after now. Done rows are left out.
        assertEquals(listOf("today", "upcoming"), ids(dao.observeUpcoming(now).first()))
        // Done rows come most recently completed first: done at 11:00, then done-earlier at 08:00.
        assertEquals(listOf("done", "done-earlier"), ids(dao.observeDone().first()))
    }
}
