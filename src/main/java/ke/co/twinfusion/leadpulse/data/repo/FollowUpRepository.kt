/*
 * Keeps follow-ups in the Room database and mirrors each write into the sync outbox. Read methods
 * turn DAO entity flows into domain objects, and the TODAY and UPCOMING scopes use local-day
 * bounds taken in zone. Each write method loads or builds the row and builds a JSON payload first.
 * It then upserts the row and enqueues the mutation inside one Room transaction, so the local
 * change and its queued sync commit or roll back together. Rows with no server uuid are addressed
 * by client id instead.
 */
package ke.co.twinfusion.leadpulse.data.repo

import androidx.room.withTransaction
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Follow-ups over the local DB; every change is also queued in the outbox for sync. */
class FollowUpRepository(
    private val db: LeadPulseDatabase,
    private val outbox: Outbox,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {

    /**
     * The scope picks the DAO query. Bounds are computed once from now when this is called, so a
     * flow still being collected after local midnight keeps the old day's window.
     */
    fun observe(scope: FollowUpScope, now: Long = System.currentTimeMillis()): Flow<List<FollowUp>> {
        val flow = when (scope) {
            FollowUpScope.TODAY -> {
                val (start, end) = dayBounds(now)
                db.followUpDao().observeDueBetween(start, end)
            }
            FollowUpScope.OVERDUE -> db.followUpDao().observeOverdue(now)
            // UPCOMING uses the start of tomorrow as its cutoff, so follow-ups due later today go
            // to the TODAY window instead.
            FollowUpScope.UPCOMING -> db.followUpDao().observeUpcoming(dayBounds(now).second)
            FollowUpScope.DONE -> db.followUpDao().observeDone()
        }
        return flow.map { list -> list.map { it.toDomain() } }
    }

    /** Follow-ups due on the given epoch day, with day bounds taken in [zone]. */
    fun observeDay(epochDay: Long): Flow<List<FollowUp>> {
        val d = java.time.LocalDate.ofEpochDay(epochDay)
        val start = d.atStartOfDay(zone).toInstant().toEpochMilli()
        // The end is the next day's start of day rather than start plus 24 hours, so days of 23 or
        // 25 hours at daylight-saving changes still get correct bounds.
        val end = d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return db.followUpDao().observeDueBetween(start, end).map { list -> list.map { it.toDomain() } }
    }

    fun observeForLead(leadKey: String): Flow<List<FollowUp>> =
        db.followUpDao().observeForLead(leadKey).map { list -> list.map { it.toDomain() } }

    fun observeByKey(key: String): Flow<FollowUp?> =
        db.followUpDao().observeByKey(key).map { it?.toDomain() }

    fun observeOverdueCount(now: Long = System.currentTimeMillis()): Flow<Int> =
        db.followUpDao().observeOverdueCount(now)

    fun observePendingCount(): Flow<Int> = db.followUpDao().observePendingCount()

    suspend fun schedule(
        leadKey: String,
        title: String?,
        dueAt: Long,
        type: String? = "call",
        priority: String? = "normal",
        notes: String? = null,
        durationMinutes: Int? = null,
        reminderAt: Long? = null,
        assignedTo: Long? = null,
        geo: GeoPoint? = null,
        deviceId: String? = null,
    ): String? {
        // Returns null, having written nothing, when the lead is unknown or dueAt cannot be turned
        // into an ISO string; both checks run before any write.
        val lead = db.leadDao().findByKey(leadKey) ?: return null
        // One generated key serves as the row's localId, its clientId and the outbox
        // recordLocalId, which ties the queued CREATE to this row.
        val key = Outbox.newClientId("f")
        val dueIso = Converters.epochMillisToIso(dueAt) ?: return null
        val now = System.currentTimeMillis()

        val entity = FollowUpEntity(
            localId = key,
            assignedTo = assignedTo,
            title = title.orEmpty(),
            type = type,
            priority = priority ?: "normal",
            dueAt = dueAt,
            durationMinutes = durationMinutes,
            reminderAt = reminderAt,
            status = "pending",
            notes = notes,
            geo = geo,
            deviceId = deviceId,
            clientId = key,
            leadUuid = lead.uuid,
            leadServerId = lead.serverId,
            leadLocalId = lead.localId,
            createdAt = now,
            updatedAt = now,
            pendingSync = true,
        )

        val payload = buildJsonObject {
            // A lead already on the server is referenced by uuid; otherwise the lead's local id is
            // sent under lead_ref.
            if (lead.uuid != null) put("lead_uuid", lead.uuid) else put("lead_ref", lead.localId)
            // The entity stores an empty string for a null title, but the payload carries the
            // title as given.
            put("title", title)
            if (type != null) put("type", type)
            put("priority", priority)
            put("due_at", dueIso)
            if (durationMinutes != null) put("duration_minutes", durationMinutes)
            Converters.epochMillisToIso(reminderAt)?.let { put("reminder_at", it) }
            if (notes != null) put("notes", notes)
            if (assignedTo != null) put("assigned_to", assignedTo)
            if (geo != null) put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), geo))
        }

        // The follow-up row, the lead's next-due update and the outbox entry commit together or
        // not at all.
        db.withTransaction {
            db.followUpDao().upsert(entity)
            val nextDue = lead.nextFollowUpAt
            // Keeps the lead's nextFollowUpAt at the earliest due time. For example, with a stored
            // 1000 and dueAt 800 it becomes 800; with dueAt 1200 it stays 1000; with no stored
            // value it takes dueAt.
            if (nextDue == null || dueAt < nextDue) {
                db.leadDao().upsert(lead.copy(nextFollowUpAt = dueAt, localUpdatedAt = now))
            }
            outbox.enqueue(
                table = "follow_ups",
                action = MutationAction.CREATE,
                recordLocalId = key,
                payload = payload,
                clientId = key,
            )
        }
        return key
    }

    /** Marks a follow-up done; [logActivity] is passed on to the server in the payload. */
    suspend fun complete(
        followUpKey: String,
        outcome: String? = null,
        notes: String? = null,
        geo: GeoPoint?,
        logActivity: Boolean = true,
    ) {
        // An unknown key returns silently with no write and no outbox entry.
        val entity = db.followUpDao().findByKey(followUpKey) ?: return
        val now = System.currentTimeMillis()

        // Null arguments keep the stored outcome, notes and geo. completedAt and localUpdatedAt
        // share the same timestamp.
        val updated = entity.copy(
            status = "done",
            outcome = outcome ?: entity.outcome,
            notes = notes ?: entity.notes,
            completedAt = now,
            geo = geo ?: entity.geo,
            pendingSync = true,
            localUpdatedAt = now,
        )

        val payload = buildJsonObject {
            if (outcome != null) put("outcome", outcome)
            if (notes != null) put("notes", notes)
            put("log_activity", logActivity)
            if (geo != null) put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), geo))
        }

        db.withTransaction {
            db.followUpDao().upsert(updated)
            // A row the server knows gets a COMPLETE action addressed by uuid with baseUpdatedAt.
            // Otherwise an UPDATE keyed by client id is queued.
            if (entity.uuid != null) {
                outbox.enqueue(
                    table = "follow_ups",
                    action = MutationAction.COMPLETE,
                    recordLocalId = entity.localId,
                    payload = payload,
                    recordUuid = entity.uuid,
                    baseUpdatedAt = entity.baseUpdatedAt,
                )
            } else {
                // Not yet on the server: send the final state as a plain update keyed by client id.
                outbox.enqueue(
                    table = "follow_ups",
                    action = MutationAction.UPDATE,
                    recordLocalId = entity.localId,
                    payload = buildJsonObject {
                        // Copies every completion field from the first payload, then adds status
                        // and completed_at, so the plain update carries the whole done state.
                        payload.forEach { (k, v) -> put(k, v) }
                        put("status", "done")
                        Converters.epochMillisToIso(now)?.let { put("completed_at", it) }
                    },
                    clientId = entity.clientId,
                )
            }
        }
    }

    suspend fun reschedule(followUpKey: String, dueAt: Long, reminderAt: Long? = null, notes: String? = null) {
        val entity = db.followUpDao().findByKey(followUpKey) ?: return
        // A due time that cannot be converted aborts before the row or outbox is touched.
        val dueIso = Converters.epochMillisToIso(dueAt) ?: return
        val payload = buildJsonObject {
            put("due_at", dueIso)
            Converters.epochMillisToIso(reminderAt)?.let { put("reminder_at", it) }
            // A null note is left out too and keeps the stored notes.
            if (notes != null) put("notes", notes)
        }
        db.withTransaction {
            // Null reminderAt and notes keep the stored values, which matches the payload leaving
            // those keys out.
            db.followUpDao().upsert(
                entity.copy(dueAt = dueAt, reminderAt = reminderAt ?: entity.reminderAt, notes = notes ?: entity.notes,
                    pendingSync = true, localUpdatedAt = System.currentTimeMillis()),
            )
            // Synced rows are targeted by uuid. A clientId is sent only while the row has no uuid.
            outbox.enqueue(
                table = "follow_ups",
                action = MutationAction.UPDATE,
                recordLocalId = entity.localId,
                payload = payload,
                recordUuid = entity.uuid,
                clientId = if (entity.uuid == null) entity.clientId else null,
                baseUpdatedAt = entity.baseUpdatedAt,
            )
        }
    }

    /**
     * Cancelling keeps the row with status cancelled and queues a status-only update rather than a
     * delete.
     */
    suspend fun cancel(followUpKey: String) {
        val entity = db.followUpDao().findByKey(followUpKey) ?: return
        db.withTransaction {
            db.followUpDao().upsert(
                entity.copy(status = "cancelled", pendingSync = true, localUpdatedAt = System.currentTimeMillis()),
            )
            outbox.enqueue(
                table = "follow_ups",
                action = MutationAction.UPDATE,
                recordLocalId = entity.localId,
                payload = buildJsonObject { put("status", "cancelled") },
                recordUuid = entity.uuid,
                clientId = if (entity.uuid == null) entity.clientId else null,
                baseUpdatedAt = entity.baseUpdatedAt,
            )
        }
    }

    /**
     * Returns the start of the local day containing now and the start of the following day, in
     * epoch millis. For example, now at 01:30 local gives that day's 00:00 and the next day's
     * 00:00.
     */
    private fun dayBounds(now: Long): Pair<Long, Long> {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return start to end
    }
}
