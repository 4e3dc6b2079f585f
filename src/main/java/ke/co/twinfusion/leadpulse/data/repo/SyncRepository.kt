/*
 * Gathers sync status for the rest of the app and forwards sync commands to the scheduler or the
 * engine. The state flow merges the engine phase, key/value sync metadata rows, pending mutation
 * and media counts, unresolved conflicts, connectivity and rejected writes into one SyncState, and
 * emits again when any source emits. Methods that go through the scheduler return without waiting.
 * The suspend methods call the engine directly and wait for the sync to finish.
 */
package ke.co.twinfusion.leadpulse.data.repo

import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity
import ke.co.twinfusion.leadpulse.data.sync.SyncEngine
import ke.co.twinfusion.leadpulse.data.sync.SyncScheduler
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.util.network.NetworkMonitor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class SyncRepository(
    private val db: LeadPulseDatabase,
    private val engine: SyncEngine,
    private val scheduler: SyncScheduler,
    networkMonitor: NetworkMonitor,
) {
    /** Aggregated state assembled from engine phase, DB and connectivity. */
    val state: Flow<SyncState> = combine(
        engine.phase,
        db.syncMetaDao().observeAll(),
        db.mutationQueueDao().observePendingCount(),
        db.mediaDao().observePendingCount(),
        combine(
            db.syncConflictDao().observeUnresolvedCount(),
            networkMonitor.isOnline(),
            db.mutationQueueDao().observeRejectedCount(),
        ) { conflicts, online, rejected -> Triple(conflicts, online, rejected) },
    ) { phase, meta, pendingMutations, pendingMedia, extra ->
        val (conflicts, online, rejected) = extra
        // The metadata rows become a key lookup. If a key appears twice, the later row wins, and a
        // missing key reads as null.
        val m = meta.associate { it.key to it.value }
        // An idle engine is shown as offline while there is no connectivity.
        val effectivePhase = if (!online && phase == SyncPhase.IDLE) SyncPhase.OFFLINE else phase
        // last_sync_at is multiplied by 1000 but last_success_at is passed on as stored, so "1700"
        // becomes 1700000 and 1700. Non-numeric values become null, and unreadable_records falls
        // back to 0. unreadable_tables "a,,b" gives [a, b]. Sign-in is required only when
        // auth_required is exactly "1".
        SyncState(
            phase = effectivePhase,
            lastSyncAt = m["last_sync_at"]?.toLongOrNull()?.times(1000),
            lastSuccessAt = m["last_success_at"]?.toLongOrNull(),
            pullCursor = m["pull_cursor"],
            pendingMutations = pendingMutations,
            pendingMedia = pendingMedia,
            conflicts = conflicts,
            lastError = m["last_error"],
            unreadableRecords = m["unreadable_records"]?.toIntOrNull() ?: 0,
            unreadableTables = m["unreadable_tables"]
                ?.split(',')
                ?.filter { it.isNotBlank() }
                .orEmpty(),
            unreadableDetail = m["unreadable_detail"],
            signInRequired = m["auth_required"] == "1",
            failedMutations = rejected,
            isOnline = online,
        )
    }

    /**
     * Lists the conflicts the DAO reports as unresolved.
     */
    val conflicts: Flow<List<SyncConflictEntity>> = db.syncConflictDao().observeUnresolved()

    /**
     * Lists the conflicts for one record, looked up by its local id.
     */
    fun conflictsForRecord(localId: String): Flow<List<SyncConflictEntity>> =
        db.syncConflictDao().observeForRecord(localId)

    /** Observe pending count (mutations + media). */
    val pendingCount: Flow<Int> = combine(
        db.mutationQueueDao().observePendingCount(),
        db.mediaDao().observePendingCount(),
    ) { a, b -> a + b }

    /** Whether any queued local writes were rejected. */
    val hasRejected: Flow<Boolean> = db.mutationQueueDao().observeRejectedCount().map { it > 0 }

    /**
     * Hands the request to the scheduler and returns without waiting for the sync.
     */
    fun syncNow() = scheduler.syncNow()

    /** Requests a user-initiated sync without waiting for it. */
    fun syncNowUserInitiated() = scheduler.syncNowUserInitiated()

    /** Clears the sign-in-required flag after the user signs in again. */
    suspend fun clearSignInRequired() = engine.clearSignInRequired()

    /** Runs a sync and waits until it completes. */
    suspend fun syncBlocking(fullResync: Boolean = false) =
        engine.sync(fullResync)

    /**
     * Media upload is started through the scheduler, not the engine.
     */
    fun uploadMediaNow() = scheduler.uploadMediaNow()

    /** Runs a full resync and waits for the result. */
    suspend fun fullResync() = engine.sync(fullResync = true)

    /**
     * Dismissing a conflict calls the DAO's resolve for that id; it does not delete the row here.
     */
    suspend fun dismissConflict(id: Long) =
        db.syncConflictDao().resolve(id)

    /**
     * Resolves every conflict for one local record in a single DAO call.
     */
    suspend fun dismissConflictsFor(localId: String) =
        db.syncConflictDao().resolveForRecord(localId)

    /**
     * Asks the scheduler to set up the periodic sync.
     */
    fun ensureScheduled() = scheduler.schedulePeriodicSync()
}
