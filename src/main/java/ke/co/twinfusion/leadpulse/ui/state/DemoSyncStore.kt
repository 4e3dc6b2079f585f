/*
 * Simulates a sync cycle over the shared in-memory flows held by DemoData, so anything observing
 * those flows sees each change made here. syncNow moves the shared sync state through pulling,
 * merging and pushing with fixed delays, then trims the outbox and marks leads and follow-ups as
 * synced. The observe methods return derived views of the same flows rather than copies. Every
 * mutating method ends with recomputeCounters so counts follow the changed lists.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import ke.co.twinfusion.leadpulse.domain.model.SyncState

/**
 * In-memory [SyncStore] that simulates the sync lifecycle over [DemoData].
 */
class DemoSyncStore(
    private val data: DemoData,
) : SyncStore {

    override val state: StateFlow<SyncState> = data.syncState.asStateFlow()

    /**
     * Newest first: a row queued at 2000 comes before one queued at 1000.
     */
    override fun observeOutbox(): Flow<List<OutboxRow>> = data.outbox.map { it.sortedByDescending(OutboxRow::queuedAtMillis) }

    override fun observeConflicts(): Flow<List<ConflictRow>> = data.conflicts

    /**
     * Only FAILED uploads are emitted; media in any other state is dropped from this view.
     */
    override fun observeFailedMedia(): Flow<List<MediaRow>> = data.media.map { list -> list.filter { it.state == MediaUploadState.FAILED } }

    override suspend fun syncNow() {
        // Clearing lastError at the start keeps an earlier failure from showing while this run is
        // in progress.
        data.syncState.value = data.syncState.value.copy(phase = SyncPhase.PULLING, lastError = null)
        delay(700L)
        data.syncState.value = data.syncState.value.copy(phase = SyncPhase.MERGING)
        delay(400L)
        data.syncState.value = data.syncState.value.copy(phase = SyncPhase.PUSHING)
        delay(700L)

        // Only rejected mutations remain queued; everything else counts as pushed.
        val now = System.currentTimeMillis()
        data.outbox.value = data.outbox.value.filter { it.status == MutationStatus.REJECTED }
        data.leads.value = data.leads.value.map { it.copy(pendingSync = false) }
        data.followUps.value = data.followUps.value.map { it.copy(pendingSync = false) }

        // Both timestamps get the same value, taken before the outbox was trimmed.
        data.syncState.value = data.syncState.value.copy(
            phase = SyncPhase.IDLE,
            lastSuccessAtMillis = now,
            lastAttemptAtMillis = now,
        )
        // Called after the lists change so the counters reflect the trimmed outbox.
        data.recomputeCounters()
    }

    override suspend fun retry(mutationId: String) {
        data.outbox.value = data.outbox.value.map {
            // An unknown id leaves every row unchanged; a matched row goes back to PENDING, so the
            // next syncNow drops it from the outbox.
            if (it.mutationId == mutationId) it.copy(status = MutationStatus.PENDING, lastError = null) else it
        }
        data.recomputeCounters()
    }

    override suspend fun retryMedia(mediaKey: String) {
        data.media.value = data.media.value.map {
            // Going back to LOCAL takes the item out of observeFailedMedia.
            if (it.key == mediaKey) it.copy(state = MediaUploadState.LOCAL, lastError = null) else it
        }
        data.recomputeCounters()
    }

    override suspend fun discard(mutationId: String) {
        // An unknown id removes nothing, but the counters are still recomputed.
        data.outbox.value = data.outbox.value.filter { it.mutationId != mutationId }
        data.recomputeCounters()
    }

    override suspend fun resolveConflict(conflictId: String, keepMine: Boolean) {
        // Looked up before removal so its table, key and label are still available for the new
        // outbox row.
        val conflict = data.conflicts.value.firstOrNull { it.conflictId == conflictId }
        data.conflicts.value = data.conflicts.value.filter { it.conflictId != conflictId }
        if (keepMine && conflict != null) {
            // Id is "m-" plus the first 10 characters of a random UUID: 8 hex digits, a hyphen and
            // one more hex digit.
            val mutationId = "m-" + UUID.randomUUID().toString().take(10)
            data.outbox.value = data.outbox.value + OutboxRow(
                mutationId = mutationId,
                table = conflict.table,
                action = MutationAction.UPDATE,
                status = MutationStatus.PENDING,
                recordKey = conflict.recordKey,
                label = "${conflict.recordLabel} (kept mine)",
                queuedAtMillis = System.currentTimeMillis(),
            )
        }
        // The lead stays pending only when the local copy was kept, and hasConflict is cleared
        // either way; a missing conflict skips this step.
        conflict?.recordKey?.let { key ->
            data.leads.value = data.leads.value.map {
                if (it.key == key) it.copy(pendingSync = keepMine, hasConflict = false) else it
            }
        }
        data.recomputeCounters()
    }
}
