package ke.co.twinfusion.leadpulse.domain.model

/**
 * Observable snapshot of the sync engine.
 */
data class SyncState(
    val phase: SyncPhase = SyncPhase.IDLE,
    val lastSyncAt: Long? = null,
    val lastSuccessAt: Long? = null,
    val pullCursor: String? = null,
    val pendingMutations: Int = 0,
    val pendingMedia: Int = 0,
    val conflicts: Int = 0,
    val lastError: String? = null,
    /** Number of records that could not be read; see `unreadableTables` for where they come from. */
    val unreadableRecords: Int = 0,
    /** Which table(s) the `unreadableRecords` count is coming from. */
    val unreadableTables: List<String> = emptyList(),
    /** A short, human-readable summary of where the unreadable data came from.
     *  `null` means there's nothing to show. */
    val unreadableDetail: String? = null,
    /** Set when the user has to sign in again before syncing can continue. */
    val signInRequired: Boolean = false,
    /** Count of outbox mutations that have failed. */
    val failedMutations: Int = 0,
    val isOnline: Boolean = true,
) {
    /**
     * Failed mutations and conflicts are not counted here, so a state holding only failures
     * reports no pending work.
     */
    val hasPendingWork: Boolean get() = pendingMutations > 0 || pendingMedia > 0
    /**
     * IDLE, FAILED and OFFLINE are not busy, so a failed or offline engine reads as free to start
     * work.
     */
    val isBusy: Boolean get() = phase == SyncPhase.PULLING || phase == SyncPhase.MERGING ||
        phase == SyncPhase.PUSHING || phase == SyncPhase.UPLOADING_MEDIA
    val hasUnreadableRecords: Boolean get() = unreadableRecords > 0
    /** No connectivity, or the last cycle could not reach the server. */
    val isOffline: Boolean get() = !isOnline || phase == SyncPhase.OFFLINE

    /** Human-readable summary, or null when there's nothing to surface. */
    val unreadableMessage: String? get() = if (unreadableRecords <= 0) {
        // Zero or negative counts both give null, so no message is shown.
        null
    } else {
        // A count of exactly 1 reads "1 record could not be read..."; any other positive count
        // uses "records".
        val noun = if (unreadableRecords == 1) "record" else "records"
        "$unreadableRecords $noun could not be read and will be retried"
    }
}
