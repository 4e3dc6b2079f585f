/*
 * Exposes activities from Room as domain-model flows and performs local writes that each pair a
 * row change with an outbox mutation in one database transaction. Logging first resolves the
 * parent lead, builds both the entity and a JSON payload outside the transaction, then writes the
 * activity, the lead counters and the queued CREATE together. Updates and deletes first look the
 * row up by key and silently do nothing when it is absent.
 */
package ke.co.twinfusion.leadpulse.data.repo

import androidx.room.withTransaction
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.ActivityEntity
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Local-first repository for CRM activities. Logging an activity writes the entity under a
 * client-generated id, bumps the parent lead's denormalised activity fields, and enqueues a
 * CREATE mutation.
 */
class ActivityRepository(
    private val db: LeadPulseDatabase,
    private val outbox: Outbox,
) {
    /**
     * Maps every list the DAO emits to domain models element by element; the lead key is handed to
     * the DAO unchanged.
     */
    fun observeForLead(leadKey: String): Flow<List<Activity>> =
        db.activityDao().observeForLead(leadKey).map { list -> list.map { it.toDomain() } }

    /**
     * The default limit of 50 is passed straight to the DAO query.
     */
    fun observeRecent(limit: Int = 50): Flow<List<Activity>> =
        db.activityDao().observeRecent(limit).map { list -> list.map { it.toDomain() } }

    fun observeCountSince(sinceEpochMillis: Long): Flow<Int> = db.activityDao().observeCountSince(sinceEpochMillis)

    fun observePendingCount(): Flow<Int> = db.activityDao().observePendingCount()

    /**
     * Returns the new activity key, or null when no lead matches leadKey, in which case nothing is
     * written or queued. geo and deviceId have no defaults, so callers must pass them even when
     * null.
     */
    suspend fun logActivity(
        leadKey: String,
        type: String = "note",
        outcome: String? = null,
        subject: String? = null,
        body: String? = null,
        direction: String? = null,
        durationMinutes: Int? = null,
        occurredAt: Long = System.currentTimeMillis(),
        geo: GeoPoint?,
        deviceId: String?,
        meta: JsonObject? = null,
    ): String? {
        // This lookup happens before the transaction, so the lead copied below is the state read
        // here.
        val lead = db.leadDao().findByKey(leadKey) ?: return null
        // One generated key serves as localId, clientId and the outbox record id, which ties the
        // queued mutation to this row.
        val key = Outbox.newClientId("a")
        // Falls back to the current time when the epoch value cannot be converted.
        val occurredAtIso = Converters.epochMillisToIso(occurredAt) ?: Converters.nowIso()

        val entity = ActivityEntity(
            localId = key,
            clientId = key,
            leadLocalId = lead.localId,
            leadUuid = lead.uuid,
            leadServerId = lead.serverId,
            type = type,
            direction = direction,
            outcome = outcome,
            subject = subject,
            body = body,
            durationMinutes = durationMinutes,
            meta = meta,
            geo = geo,
            occurredAt = occurredAt,
            deviceId = deviceId,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            pendingSync = true,
        )
        // The lead is referenced by server uuid once one exists, otherwise by its local id under
        // lead_ref. Null optional fields are left out of the payload rather than sent as JSON
        // null.
        val payload = buildJsonObject {
            if (lead.uuid != null) put("lead_uuid", lead.uuid) else put("lead_ref", lead.localId)
            put("type", type)
            direction?.let { put("direction", it) }
            outcome?.let { put("outcome", it) }
            subject?.let { put("subject", it) }
            body?.let { put("body", it) }
            durationMinutes?.let { put("duration_minutes", it) }
            meta?.let { put("meta", it) }
            // geo is encoded with the shared Converters.json instance so its shape matches the
            // GeoPoint serializer.
            geo?.let { put("geo", Converters.json.encodeToJsonElement(GeoPoint.serializer(), it)) }
            put("occurred_at", occurredAtIso)
        }

        // The activity row, the lead's counters and the CREATE mutation commit together or not at
        // all.
        db.withTransaction {
            db.activityDao().upsert(entity)
            // Bump the lead's denormalised last-activity fields + first-contact.
            db.leadDao().upsert(
                lead.copy(
                    firstContactedAt = lead.firstContactedAt ?: occurredAt,
                    lastActivityAt = occurredAt,
                    lastActivityType = type,
                    activitiesCount = lead.activitiesCount + 1,
                    localUpdatedAt = System.currentTimeMillis(),
                ),
            )
            // The mutation timestamp is the occurrence time, not the moment of logging.
            outbox.enqueue(
                table = "activities",
                action = MutationAction.CREATE,
                clientId = key,
                payload = payload,
                recordLocalId = key,
                timestampIso = occurredAtIso,
            )
        }
        return key
    }

    /**
     * Patch fields on an existing activity. Marks it dirty locally and queues an UPDATE against
     * its uuid, carrying the base version it was edited from.
     */
    suspend fun updateActivity(activityKey: String, changes: JsonObject) {
        // A missing row means no local change and no queued mutation.
        val entity = db.activityDao().findByKey(activityKey) ?: return
        // The subject and body change on the local row too; a JSON null clears them.
        fun text(key: String, old: String?) = if (key in changes) (changes[key] as? JsonPrimitive)?.contentOrNull else old
        db.withTransaction {
            // Only subject and body are mirrored onto the local row; other keys in changes travel
            // only in the payload. For changes {"subject": null}, subject becomes null and body
            // stays as it was; a non-primitive value also yields null.
            db.activityDao().upsert(entity.copy(subject = text("subject", entity.subject), body = text("body", entity.body),
                pendingSync = true, localUpdatedAt = System.currentTimeMillis()))
            // The raw changes object is sent as the payload unaltered.
            outbox.enqueue(
                table = "activities",
                action = MutationAction.UPDATE,
                recordLocalId = entity.localId,
                clientId = entity.localId,
                payload = changes,
                recordUuid = entity.uuid,
                baseUpdatedAt = entity.baseUpdatedAt,
            )
        }
    }

    /**
     * Delete an activity. It's always soft-deleted locally. If it was never confirmed
     * server-side (no uuid), its pending queued mutations are dropped so nothing about it leaves
     * the device. Otherwise a DELETE is queued against the server uuid.
     */
    suspend fun deleteActivity(activityKey: String) {
        val entity = db.activityDao().findByKey(activityKey) ?: return
        db.withTransaction {
            // The soft delete runs in both branches before the queue is touched.
            db.activityDao().softDelete(entity.localId)
            if (entity.uuid == null) {
                // Collects every queued mutation for this record, including its pending CREATE,
                // and removes them only when there is at least one.
                val pendingIds = db.mutationQueueDao().forRecord(entity.localId).map { it.id }
                if (pendingIds.isNotEmpty()) db.mutationQueueDao().remove(pendingIds)
            } else {
                // The DELETE carries an empty payload; the record uuid alone identifies the
                // target.
                outbox.enqueue(
                    table = "activities",
                    action = MutationAction.DELETE,
                    recordLocalId = entity.localId,
                    clientId = entity.localId,
                    payload = JsonObject(emptyMap()),
                    recordUuid = entity.uuid,
                )
            }
        }
    }
}
