/*
 * Serves follow-up lists, single-day views and bucket counts from the demo data's follow-up flow,
 * and applies completions and reschedules to that same state. Every read maps the shared follow-up
 * list, so each write that replaces it re-emits all observed views. Each write updates the
 * matching row, flags it pendingSync, appends a PENDING outbox row for the follow_ups table, then
 * calls recomputeCounters. The companion bucket function holds the day-boundary rules that observe
 * and observeCounts share.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.util.UUID
import java.util.concurrent.TimeUnit
import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Demo follow-ups store backed by [DemoData]. */
class DemoFollowUpsStore(private val data: DemoData) : FollowUpsStore {

    override fun observe(scope: FollowUpScope): Flow<List<FollowUpRow>> =
        data.followUps.map { all -> bucket(all, scope) }

    override fun observeDay(epochDay: Long): Flow<List<FollowUpRow>> =
        data.followUps.map { all ->
            all.filter {
                // Rows without a due time never appear in a day view.
                val ms = it.dueAtMillis ?: return@filter false
                // Adds the default zone's offset at that instant before truncating, so the result
                // is the local calendar day: 23:30 UTC in a UTC+3 zone becomes 02:30 and counts as
                // the next day.
                val day = TimeUnit.MILLISECONDS.toDays(
                    ms + java.util.TimeZone.getDefault().getOffset(ms)
                )
                day == epochDay
            }.sortedBy { it.dueAtMillis ?: 0L }
        }

    /**
     * Each emission calls bucket four times, and each call reads the clock again.
     */
    override fun observeCounts(): Flow<FollowUpCounts> =
        data.followUps.map { all ->
            FollowUpCounts(
                today = bucket(all, FollowUpScope.TODAY).size,
                overdue = bucket(all, FollowUpScope.OVERDUE).size,
                upcoming = bucket(all, FollowUpScope.UPCOMING).size,
                done = bucket(all, FollowUpScope.DONE).size,
            )
        }

    override suspend fun complete(
        followUpKey: String,
        outcome: String,
        notes: String?,
        logActivity: Boolean,
        geo: GeoPoint?,
    ) {
        val now = System.currentTimeMillis()
        // Assigns a new list rather than mutating rows, which is what makes the flow emit.
        data.followUps.value = data.followUps.value.map {
            if (it.key == followUpKey) it.copy(
                status = "done",
                completedAtMillis = now,
                outcome = outcome,
                notes = notes ?: it.notes,
                geo = geo ?: it.geo,
                pendingSync = true,
            ) else it
        }
        // Read after the update. If no row has the key, the list stays as it was, but an outbox
        // row is still appended with the fallback summary.
        val target = data.followUps.value.firstOrNull { it.key == followUpKey }
        data.outbox.value = data.outbox.value + OutboxRow(
            id = "m-${UUID.randomUUID().toString().take(10)}",
            entityTable = "follow_ups",
            action = MutationAction.COMPLETE,
            status = MutationStatus.PENDING,
            targetKey = followUpKey,
            summary = target?.title ?: "Follow-up",
            createdAtMillis = now,
        )
        data.recomputeCounters()
    }

    override suspend fun reschedule(followUpKey: String, dueAtMillis: Long, note: String?) {
        // Only the due time and notes change, so a done row stays done and keeps its completion
        // data.
        data.followUps.value = data.followUps.value.map {
            if (it.key == followUpKey) it.copy(
                dueAtMillis = dueAtMillis,
                notes = note ?: it.notes,
                pendingSync = true,
            ) else it
        }
        val target = data.followUps.value.firstOrNull { it.key == followUpKey }
        data.outbox.value = data.outbox.value + OutboxRow(
            id = "m-${UUID.randomUUID().toString().take(10)}",
            entityTable = "follow_ups",
            action = MutationAction.UPDATE,
            status = MutationStatus.PENDING,
            targetKey = followUpKey,
            summary = target?.title ?: "Follow-up",
            createdAtMillis = System.currentTimeMillis(),
        )
        data.recomputeCounters()
    }

    companion object {
        /**
         * Computes today's bounds from local midnight on every call, so rows move between buckets
         * as the clock passes midnight.
         */
        fun bucket(all: List<FollowUpRow>, scope: FollowUpScope): List<FollowUpRow> {
            val now = System.currentTimeMillis()
            val cal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            val todayStart = cal.timeInMillis
            // Inclusive end of today: local midnight plus 86,400,000 ms minus 1.
            val todayEnd = todayStart + TimeUnit.DAYS.toMillis(1) - 1
            return when (scope) {
                // The null defaults here and in OVERDUE and UPCOMING keep an open row with no due
                // time out of every open bucket.
                FollowUpScope.TODAY -> all.filter { !it.isDone && (it.dueAtMillis ?: 0L) in todayStart..todayEnd }.sortedBy { it.dueAtMillis ?: 0L }
                FollowUpScope.OVERDUE -> all.filter { !it.isDone && (it.dueAtMillis ?: Long.MAX_VALUE) < todayStart }.sortedBy { it.dueAtMillis ?: Long.MAX_VALUE }
                FollowUpScope.UPCOMING -> all.filter { !it.isDone && (it.dueAtMillis ?: 0L) > todayEnd }.sortedBy { it.dueAtMillis ?: 0L }
                // Most recently completed first. Rows without a completion time sort by their due
                // time.
                FollowUpScope.DONE -> all.filter { it.isDone }.sortedByDescending { it.completedAtMillis ?: it.dueAtMillis ?: 0L }
            }
        }
    }
}
