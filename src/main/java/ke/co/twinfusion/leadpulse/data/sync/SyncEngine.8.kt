package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

class SyncEngine(
    private val db: LeadPulseDatabase,
    private val identityFolder: IdentityFolder
) {
    /**
     * Reconcile one result. Returns true when the item was drained (applied,
     * conflict-recorded, or definitively failed) — i.e. it should count as
     * synced — false when it is held for another try.
     */
    suspend fun applyOne(
        queued: MutationQueueEntity,
        result: MutationResult,
        idMappings: Map<String, String>,
        afterCommit: MutableList<suspend () -> Unit>
    ): Boolean = when (ConflictResolver.decide(result)) {
        MutationDisposition.REMOVE -> {
            applyIdentity(queued, result, idMappings)
            // Deferred work goes into afterCommit for the caller to run. Nothing here runs it.
            afterCommit.add { applyCommit(queued, result) }
            result.activity?.let { activity -> afterCommit.add { applyActivityCommit(activity) } }
            db.mutationQueueDao().remove(listOf(queued.id))
            true
        }

        MutationDisposition.REMOVE_WITH_CONFLICT -> {
            // Record the conflict, then apply the item regardless.
            db.syncConflictDao().insertAll(buildConflictRows(queued, result))
            applyIdentity(queued, result, idMappings)
            // Only lateLeadCommit is registered here, with no applyCommit and no activity commit.
            afterCommit.add { lateLeadCommit(queued, result) }
            db.mutationQueueDao().remove(listOf(queued.id))
            true
        }

        // Already accepted means no commit callbacks, only identity adoption and removal from the
        // queue.
        MutationDisposition.ALREADY_ACCEPTED -> {
            applyIdentity(queued, result, idMappings)
            db.mutationQueueDao().remove(listOf(queued.id))
            true
        }

        MutationDisposition.REJECT_PERMANENTLY -> {
            // When the result has no error code, kind is recorded as "rejected".
            db.syncConflictDao().insertAll(
                listOf(
                    SyncConflictEntity(
                        mutationId = queued.mutationId,
                        recordTable = queued.table,
                        recordLocalId = queued.recordLocalId,
                        recordUuid = result.uuid ?: queued.recordUuid,
                        kind = result.error?.code ?: "rejected",
                        serverMessage = result.error?.message
                    )
                )
            )
            db.mutationQueueDao().remove(listOf(queued.id))
            // Hold everything queued against the record that was just refused.
            holdDependentsOf(queued, "The change this depends on was refused: ${result.error?.message.orEmpty()}")
            true
        }

        MutationDisposition.RETRY -> {
            // Not accepted yet: hold for the next run, within the refusal cap.
            refuse(queued, result.error?.message?.takeIf { it.isNotBlank() } ?: "The server did not accept this change yet.", result.error?.code)
        }
    }

    /**
     * Refuse this item, and stop asking once the refusals for [code] are capped:
     * the item is then failed permanently and true is returned.
     */
    private suspend fun refuse(queued: MutationQueueEntity, message: String, code: String? = null): Boolean {
        // The cap depends on the error code, and attempts counts tries already recorded, not this
        // one.
        if (ConflictResolver.refusalsExhausted(queued.attempts, code)) {
            val cap = ConflictResolver.refusalCap(code)
            // Returning true drains the item even though it was never accepted.
            failPermanently(queued, "Gave up after $cap tries. $message")
            return true
        }
        db.mutationQueueDao().recordAttempt(queued.id, MutationStatus.RETRYING, message)
        // False leaves the item queued, so it is sent again next run.
        return false
    }

    /**
     * Adopt the server's identity for the queued record: fold it into the local
     * rows, point dependent rows at it and rewrite queued payloads that still
     * reference the client id.
     */
    private suspend fun applyIdentity(
        queued: MutationQueueEntity,
        result: MutationResult,
        idMappings: Map<String, String>
    ) {
        val clientId = queued.clientId ?: result.clientId
        // Server uuid wins, and the uuid mapped from the client id is the fallback. With neither
        // there is nothing to adopt, so local rows stay untouched.
        val uuid = result.uuid ?: clientId?.let { idMappings[it] } ?: return
        val recordLocalId = queued.recordLocalId
        identityFolder.foldAndStamp(queued.table, recordLocalId, uuid, result.id, result.reference)
        // Only leads and activities have dependent rows re-pointed. Other tables only get the fold
        // and stamp.
        when (queued.table) {
            "leads" -> {
                db.activityDao().applyLeadIdentity(recordLocalId, uuid, result.id)
                db.followUpDao().applyLeadIdentity(recordLocalId, uuid, result.id)
                db.mediaDao().applyLeadIdentity(recordLocalId, uuid, result.id)
                // The on-device record of the captured submission follows the lead.
                db.submissionDao().applyLeadIdentity(recordLocalId, uuid)
            }
            // Media attached to the activity follows its new identity.
            "activities" -> db.mediaDao().applyActivityIdentity(recordLocalId, uuid, result.id)
        }
        // Queued payloads only reference the record by its client id, so without one there is
        // nothing to rewrite.
        if (clientId == null) return
        // Later queued mutations would otherwise still send the client id instead of the server
        // uuid.
        db.mutationQueueDao().rewriteRefsInPayloads(clientId, uuid)
        db.mutationQueueDao().applyRecordUuid(recordLocalId, uuid)
    }
}
