/*
 * Serves follow-up lists and counts to the UI from the Room database reached through the data
 * graph, and routes completion and rescheduling through the follow-up repository. Each list query
 * picks a DAO flow by scope or by day, then decorate joins it with the live lead and user tables
 * into FollowUpRow values. Each write awaits the repository call and only then calls requestSync.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.time.LocalDate

import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/** Follow-ups backed by Room. */
class RoomFollowUpsStore(
    private val data: DataGraph,
    private val currentUserId: StateFlow<Long?>,
    private val deviceId: StateFlow<String?>,
) : FollowUpsStore {

    private val db: LeadPulseDatabase get() = data.database

    /**
     * The time is read once, when the flow is built, so the TODAY and OVERDUE bounds stay fixed
     * for the life of the returned flow.
     */
    override fun observe(scope: FollowUpScope): Flow<List<FollowUpRow>> {
        val now = System.currentTimeMillis()
        val (start, end) = todayBounds(now)
        val rows = when (scope) {
            FollowUpScope.TODAY -> db.followUpDao().observeDueBetween(start, end)
            FollowUpScope.OVERDUE -> db.followUpDao().observeOverdue(now)
            FollowUpScope.UPCOMING -> db.followUpDao().observeUpcoming(end)
            FollowUpScope.DONE -> db.followUpDao().observeDone()
        }
        return decorate(rows)
    }

    override fun observeDay(epochDay: Long): Flow<List<FollowUpRow>> {
        val date = LocalDate.ofEpochDay(epochDay)
        // The day runs from its start up to, but not including, the start of the next day, so a
        // follow-up due at midnight belongs to the next day.
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return decorate(db.followUpDao().observeDueBetween(start, end))
    }

    override fun observeCounts(): Flow<FollowUpCounts> =
        db.followUpDao().observeAll().map { all ->
            val now = System.currentTimeMillis()
            val (start, end) = todayBounds(now)
            FollowUpCounts(
                today = all.count { !it.isDone && it.dueAt?.let { d -> d >= start && d < end } == true },
                overdue = all.count { !it.isDone && it.dueAt?.let { d -> d < now } == true },
                upcoming = all.count { !it.isDone && it.dueAt?.let { d -> d >= end } == true },
                completed = all.count { it.isDone },
            )
        }

    override suspend fun complete(
        followUpKey: String, outcome: String, notes: String?, logActivity: Boolean, geo: GeoPoint?
    ) {
        data.followUpRepository.complete(
            followUpKey,
            if (outcome.isNullOrBlank()) null else outcome,
            notes,
            geo,
            logActivity,
        )
        requestSync(data)
    }

    override suspend fun reschedule(followUpKey: String, dueAtMillis: Long, note: String?) {
        data.followUpRepository.reschedule(followUpKey, dueAtMillis, notes = note)
        requestSync(data)
    }

    private fun decorate(rows: Flow<List<FollowUpEntity>>): Flow<List<FollowUpRow>> =
        combine(rows, db.leadDao().observeAll(), db.userDao().observeAll()) { follow, leads, users ->
            val leadById = leads.associateBy { it.localId }
            val userById = users.associateBy { it.id }
            follow.map { it.toRow(it.leadLocalId?.let { key -> leadById[key] }, userById) }
        }
}
