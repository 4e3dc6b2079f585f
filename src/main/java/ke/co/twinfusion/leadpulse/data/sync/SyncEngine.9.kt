package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult
import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.Lead
import kotlinx.serialization.json.JsonObject

class SyncEngine(
    private val db: LeadPulseDatabase,
    private val merger: SyncMerger,
) {
        // Merge freshest server version into local.
        internal suspend fun mergeAuthoritativeRecord(table: String, result: MutationResult) {
            val record = result.authoritativeRecord ?: return
            runCatching {
                // Other table names are skipped. Decode errors are logged rather than thrown, so
                // one bad record does not abort the merge.
                when (table) {
                    "leads" -> merger.upsertLead(Converters.json.decodeFromJsonElement(Lead.serializer(), record))
                    "activities" -> storeActivityJson(record)
                    "follow_ups" -> merger.upsertFollowUp(Converters.json.decodeFromJsonElement(FollowUp.serializer(), record))
                }
            }.onFailure { Log.w("SyncEngine", "could not merge $table record: ${it.message}") }
        }

        // Decodes an activity record and upserts it; failures are only logged.
        internal suspend fun storeActivityJson(rec: JsonObject) {
            runCatching {
                merger.upsertActivity(Converters.json.decodeFromJsonElement(Activity.serializer(), rec))
            }.onFailure { Log.w("SyncEngine", "could not merge activity: ${it.message}") }
        }

        private fun buildConflictRows(
            queued: MutationQueueEntity,
            result: MutationResult,
        ): List<SyncConflictEntity> {
            // Used when the server gives no conflict type.
            val type = result.conflict ?: "field_conflict"
            // With no per-field conflicts, one record-level row is still written, leaving field
            // and values unset.
            if (result.conflicts.isEmpty()) {
                return listOf(
                    SyncConflictEntity(
                        mutationId = queued.mutationId,
                        table = queued.table,
                        recordLocalId = queued.recordLocalId,
                        recordUuid = result.uuid ?: queued.recordUuid,
                        conflictType = type,
                        appliedFields = result.appliedFields,
                    ),
                )
            }
            // One row per conflicting field, all sharing the mutation id and record uuid.
            return result.conflicts.map { c ->
                SyncConflictEntity(
                    mutationId = queued.mutationId,
                    table = queued.table,
                    recordLocalId = queued.recordLocalId,
                    recordUuid = result.uuid ?: queued.recordUuid,
                    conflictType = type,
                    field = c.field,
                    newValue = c.serverText(),
                    oldValue = c.clientText(),
                    whenOccurred = c.serverUpdatedAt,
                    appliedFields = result.appliedFields,
                )
            }
        }

        // Once a record's mutation queue has fully drained, clear pending flag.
        private suspend fun clearPendingFlags(localIds: List<String>, batch: List<MutationQueueEntity>) {
            // If a record appears more than once in the batch, the last entry's table wins. Ids
            // missing from the batch map to null and keep their pending flag.
            val tableFor = batch.associate { it.recordLocalId to it.table }
            for (id in localIds) {
                // Any mutation still queued for this record keeps it pending, so the flag clears
                // only after the last one is gone.
                if (db.mutationQueueDao().outstandingForRecord(id) > 0) continue
                when (tableFor[id]) {
                    "leads" -> db.leadDao().setPending(id, false)
                    "activities" -> db.activityDao().setPending(id, false)
                    "follow_ups" -> db.followUpDao().setPending(id, false)
                    "submissions" -> db.submissionDao().setPending(id, false)
                }
            }
        }

        // Resolve a temporary id (clientId or local key) to its server uuid by
        // looking through leads, activities and follow-ups in turn. Returns null
        // when none of them has a uuid for it yet.
        private suspend fun resolveTempId(tempId: String): String? {
            // Order matters: the first non-null uuid wins. A row found without a uuid falls
            // through to the next lookup.
            db.leadDao().findByClientId(tempId)?.uuid?.let { return it }
            db.leadDao().findByKey(tempId)?.uuid?.let { return it }
            db.activityDao().findByKey(tempId)?.uuid?.let { return it }
            return db.followUpDao().findByKey(tempId)?.uuid
        }

    companion object
}
