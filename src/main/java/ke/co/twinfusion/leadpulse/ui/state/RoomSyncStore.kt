/*
 * Adapts the Room database, sync repository, media repository and outbox into the SyncStore that
 * the UI reads and drives. The observe methods combine DAO flows and join queued mutations,
 * unresolved conflicts and failed media to lead and follow-up rows by local id to build display
 * rows. The action methods change the mutation queue or conflict table first and only then ask the
 * sync repository to run, so the engine sees the updated rows. The sync state is shared eagerly
 * from construction and starts as a default SyncState until the repository emits.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.SyncConflict
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.buildJsonObject

/** [SyncStore] backed by the real Room database, conflict queue and sync engine. */
class RoomSyncStore(
    private val data: DataGraph,
    scope: CoroutineScope,
) : SyncStore {

    /**
     * A getter, so every access reads data.database again rather than holding a copy.
     */
    private val db get() = data.database

    /**
     * Started eagerly in the given scope, so a value is always readable and collection lasts as
     * long as the scope.
     */
    override val state: StateFlow<SyncState> =
        data.syncRepository.state.stateIn(scope, SharingStarted.Eagerly, SyncState())

    /**
     * Re-emits whenever the queue, leads or follow-ups change, so labels follow renames of the
     * underlying records.
     */
    override fun observeOutbox(): Flow<List<OutboxRow>> =
        combine(
            db.mutationQueueDao().observeAll(),
            db.leadDao().observeAll(),
            db.followUpDao().observeAll(),
        ) { queue, leads, followUps ->
            val leadsById = leads.associateBy { it.localId }
            val followUpsById = followUps.associateBy { it.localId }
            // A mutation that has never been attempted has no lastAttemptAt, so its next attempt
            // time is null; otherwise it is the last attempt plus backoffMillis for its attempt
            // count.
            queue.map { m ->
                OutboxRow(
                    mutationId = m.mutationId,
                    table = m.table,
                    action = m.action.toAction(),
                    status = m.state,
                    recordKey = m.recordUuid ?: m.recordLocalId,
                    recordLabel = labelFor(m.table, m.recordLocalId, leadsById, followUpsById),
                    queuedAtMillis = m.createdAt,
                    attempts = m.attempts,
                    lastError = m.lastError,
                    nextAttemptAtMillis = m.lastAttemptAt?.let { it + backoffMillis(m.attempts) },
                )
            }
        }

    override fun observeConflicts(): Flow<List<ConflictRow>> =
        combine(db.syncConflictDao().observeUnresolved(), db.leadDao().observeAll()) { conflicts, leads ->
            val leadsById = leads.associateBy { it.localId }
            // One row per record: all of its field conflicts are folded together. The first
            // conflict supplies the id, mutation, kind and timestamp, and conflicts without a
            // field are left out of fields. The label is looked up only among leads and falls back
            // to the humanised table name.
            conflicts.groupBy { it.recordLocalId }.map { (recordLocalId, rows) ->
                val first = rows.first()
                ConflictRow(
                    conflictId = first.id.toString(),
                    mutationId = first.mutationId,
                    table = first.table,
                    recordKey = first.recordUuid ?: recordLocalId,
                    recordLabel = leadsById[recordLocalId]?.name?.takeIf { it.isNotBlank() } ?: first.table.humanise(),
                    detectedAtMillis = first.createdAt,
                    kind = first.kind,
                    fields = rows.mapNotNull { c ->
                        c.field?.let { SyncConflict(it, c.serverValue, c.clientValue, c.serverUpdatedAt) }
                    },
                )
            }
        }

    override fun observeFailedMedia(): Flow<List<MediaRow>> =
        combine(db.mediaDao().observeFailed(), db.leadDao().observeAll()) { media, leads ->
            val leadsById = leads.associateBy { it.localId }
            // The lead name is null when the media has no leadLocalId or that lead is not in the
            // list.
            media.map { it.toRow(leadName = it.leadLocalId?.let { id -> leadsById[id]?.name }) }
        }

    override suspend fun syncNow() {
        // A failed sync pass is swallowed so the media upload still runs. uploadMediaNow is not
        // wrapped, so an exception there skips the update check.
        runCatching { data.syncRepository.syncBlocking() } // await one push + pull pass
        // Flush pending recordings and failed uploads on the same user-initiated pass.
        data.syncRepository.uploadMediaNow()
        // A manual sync also triggers an update check; failures are ignored.
        runCatching { data.updateChecker.checkInBackground() }
    }

    override suspend fun retry(mutationId: String) {
        // Read before requeueing so the action and clientId are still at hand.
        val queued = db.mutationQueueDao().findByMutationId(mutationId)
        db.mutationQueueDao().requeue(mutationId)
        // Retrying a create also releases the record's dependent mutations.
        queued?.clientId?.takeIf { queued.action == MutationAction.CREATE.wire }?.let {
            db.mutationQueueDao().releaseDependents(queued.recordLocalId, it)
        }
        data.syncRepository.syncNowUserInitiated()
    }

    override suspend fun retryMedia(mediaKey: String) {
        data.mediaRepository.retry(mediaKey)
        // A user tap is user-initiated: upload it now.
        data.syncRepository.uploadMediaNow()
    }

    override suspend fun discard(mutationId: String) {
        // Fetched before removal because the table and recordLocalId are needed afterwards. When
        // the row is missing, removal is still attempted and no flags change.
        val queued = db.mutationQueueDao().findByMutationId(mutationId)
        db.mutationQueueDao().removeByMutationId(mutationId)
        // The count is taken after removal, so zero means this was the record's last queued
        // mutation. Tables not listed below keep their pending flag.
        if (queued != null && db.mutationQueueDao().outstandingForRecord(queued.recordLocalId) == 0) {
            // Nothing else outstanding for the record: clear its pending flag.
            when (queued.table) {
                "follow_ups" -> db.followUpDao().setPending(queued.recordLocalId, false)
                "submissions" -> db.submissionDao().setPending(queued.recordLocalId, false)
                "leads" -> db.leadDao().setPending(queued.recordLocalId, false)
                "activities" -> db.activityDao().setPending(queued.recordLocalId, false)
            }
        }
    }

    override suspend fun resolveConflict(conflictId: String, keepMine: Boolean) {
        // A non-numeric id, or an id with no stored conflict, returns without changing anything.
        val conflictId = conflictId.toLongOrNull() ?: return
        val first = db.syncConflictDao().findById(conflictId) ?: return
        // first() takes a single snapshot of every conflict for the record rather than following
        // later changes.
        val rows = db.syncConflictDao().observeForRecord(first.recordLocalId).first()

        if (keepMine) {
            // Re-send this member's own field values as a minimal update of the record.
            val fields = buildJsonObject {
                rows.forEach { c ->
                    val field = c.field ?: return@forEach
                    val client = c.clientValue ?: return@forEach
                    // Rows without a field or client value are skipped. If a field repeats, the
                    // later row's value replaces the earlier one in the object.
                    put(field, decodeScalar(client))
                }
            }
            // When no row has a client value, nothing is enqueued, but the group is still resolved
            // and a sync still runs. The first conflict's serverUpdatedAt becomes the base
            // version.
            if (fields.isNotEmpty()) {
                data.outbox.enqueue(
                    table = first.table,
                    action = MutationAction.UPDATE,
                    recordLocalId = first.recordLocalId,
                    payload = fields,
                    recordUuid = first.recordUuid,
                    baseUpdatedAt = first.serverUpdatedAt,
                    timestampIso = Converters.nowIso(),
                )
            }
        } // "Take server's version": nothing to enqueue.

        // Acknowledge the whole group of conflicts for the record.
        db.syncConflictDao().resolveForRecord(first.recordLocalId)
        // Only keeping this member's values can add queued work, so taking the server's version
        // triggers no sync.
        if (keepMine) {
            data.syncRepository.syncNowUserInitiated()
        }
    }

    /**
     * Missing or blank names and titles fall back to fixed text; unknown tables use their
     * humanised name.
     */
    private fun labelFor(
        table: String,
        localId: String,
        leads: Map<String, LeadEntity>,
        followUps: Map<String, FollowUpEntity>,
    ): String = when (table) {
        "leads" -> leads[localId]?.name?.takeIf { it.isNotBlank() } ?: "New lead"
        "follow_ups" -> followUps[localId]?.title?.takeIf { it.isNotBlank() } ?: "Follow-up"
        "activities" -> "Activity"
        "submissions" -> "Form submission"
        "media" -> "Attachment"
        else -> table.humanise()
    }

    /**
     * Attempts are clamped to 0..6 before shifting, which keeps the shift small and treats
     * negative counts as 0. For example, 0 gives 30 000 ms, 3 gives 240 000 ms, and 6 or more
     * gives 1 920 000 ms, all checked against the six-hour cap.
     */
    private fun backoffMillis(attempts: Int): Long =
        (30_000L shl attempts.coerceIn(0, 6)).coerceAtMost(6 * 60 * 60 * 1000L)
}
