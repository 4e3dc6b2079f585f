package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live sync state and the sync screen's data source: current [SyncState], the outbox,
 * retry/discard, "sync now", the conflict review queue and failed media uploads.
 */
interface SyncStore {
    /** The current sync state. */
    val state: StateFlow<SyncState>

    /** Outbox rows. */
    fun observeOutbox(): Flow<List<OutboxRow>>

    /** Retry a queued mutation. */
    suspend fun retry(mutationId: String)

    /** Discard a mutation from the outbox. */
    suspend fun discard(mutationId: String)

    /** Run a sync now. */
    suspend fun syncNow()

    /** Unresolved conflicts. */
    fun observeConflicts(): Flow<List<ConflictRow>>

    /** Failed media uploads. */
    fun observeFailedMedia(): Flow<List<MediaRow>>

    /** Retry a failed media upload. */
    suspend fun retryMedia(mediaKey: String)

    /** Mark [conflictId] resolved; [keepMine] tells which side was chosen. */
    suspend fun resolveConflict(conflictId: String, keepMine: Boolean)
}
