package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.remote.ApiErrorBody
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import kotlinx.coroutines.flow.MutableStateFlow

class SyncEngine(
    private val db: LeadPulseDatabase,
    /** Receives the server's verdict: true when this build is too old to sync. */
    private val onServerVerdict: (forceUpdate: Boolean) -> Unit,
) {

    // Current phase of the sync cycle.
    private val _phase = MutableStateFlow(SyncPhase.IDLE)

    /** Records the outcome of a sync cycle, publishes the resulting phase and builds the result. */
    private suspend fun finish(
        mergeStats: MergeStats,
        pushStats: PushStats,
        pullError: Throwable?,
        pushError: Throwable?,
    ): SyncResult {
        // When both halves fail, the upload error is the one reported, returned and used to pick
        // the phase.
        val transportError = pushError ?: pullError
        // This is true when either half was refused as too old, even if the other half succeeded.
        val clientTooOld = pullError is ApiException.ClientTooOld || pushError is ApiException.ClientTooOld
        // The verdict is reported after a clean cycle or when the build is too old;
        // a failing callback must not break the cycle.
        if (clientTooOld || transportError == null) {
            // The callback gets false only after a fully clean cycle and true whenever the build
            // is too old. A mixed failure without ClientTooOld reports nothing.
            runCatching { onServerVerdict(clientTooOld) }
        }
        if (transportError == null) {
            // This is stored as epoch milliseconds in text form.
            db.syncMetaDao().put(KEY_LAST_SUCCESS, System.currentTimeMillis().toString())
            // Clear the error left behind by an earlier cycle.
            db.syncMetaDao().put(KEY_LAST_ERROR, null)
        } else {
            db.syncMetaDao().put(
                KEY_LAST_ERROR,
                describeFailure(pullError = pullError, pushError = pushError, stats = pushStats),
            )
        }
        // Either side refusing the session demands a new sign-in. Otherwise the
        // flag is cleared when at least one side got through.
        if (pullError is ApiException.Unauthorized || pushError is ApiException.Unauthorized) {
            // This runs after the last-error write above, so the sign-in message replaces the
            // failure description as the recorded error.
            recordSignInRequired()
        } else if (pullError == null || pushError == null) {
            db.syncMetaDao().put(KEY_AUTH_REQUIRED, null)
        }
        val reconciliation = mergeStats.reconciliation
        // Reconciliation is published whether or not the cycle failed.
        publishReconciliation(reconciliation)
        _phase.value = when {
            transportError == null -> SyncPhase.IDLE
            // Because the upload error wins, a Network push error gives OFFLINE even if the pull
            // was refused.
            transportError is ApiException.Network -> SyncPhase.OFFLINE
            else -> SyncPhase.FAILED
        }
        if (transportError != null) {
            Log.w(TAG, "sync cycle finished with an error: ${transportError.message}")
        }
        return SyncResult(
            success = transportError == null,
            merge = mergeStats,
            push = pushStats,
            error = transportError,
            pullError = pullError,
        )
    }

    /**
     * The error message recorded after a failed cycle.
     *
     * It names whichever half failed. When only the download failed but changes
     * were uploaded, it says how many were still sent.
     *
     * Returns an empty string when neither side failed.
     */
    private fun describeFailure(
        pullError: Throwable?,
        pushError: Throwable?,
        stats: PushStats,
    ): String {
        // When the exception has no message, its class name stands in.
        val pullPart = pullError?.let { "Download failed: ${it.message ?: it::class.simpleName}" }
        val pushPart = pushError?.let { "Upload failed: ${it.message ?: it::class.simpleName}" }
        return when {
            pullPart != null && pushPart != null -> "$pullPart. $pushPart"
            // For example, if a pull fails with "timeout" and 3 changes were applied, the message
            // is "Download failed: timeout. Your 3 change(s) were still sent."
            pullPart != null && stats.applied > 0 ->
                "$pullPart. Your ${stats.applied} change(s) were still sent."
            pullPart != null -> pullPart
            pushPart != null -> pushPart
            else -> ""
        }
    }

    /** True when the pull error means the server refuses every request: a lapsed session or a too-old build. */
    private fun refusesEveryRequest(pullError: Throwable?): Boolean =
        pullError is ApiException.Unauthorized || pullError is ApiException.ClientTooOld

    /** Flags that the user must sign in again and records the sign-in message as the last error. */
    suspend fun recordSignInRequired() {
        db.syncMetaDao().put(KEY_AUTH_REQUIRED, "1")
        db.syncMetaDao().put(KEY_LAST_ERROR, SIGN_IN_REQUIRED_MESSAGE)
    }

    /**
     * Clears the sign-in flag. The last error is cleared too, but only when it is
     * the sign-in message, so an unrelated error stays recorded.
     */
    suspend fun clearSignInRequired() {
        db.syncMetaDao().put(KEY_AUTH_REQUIRED, null)
        // This is an exact string match, so any other recorded error is left in place.
        if (db.syncMetaDao().get(KEY_LAST_ERROR) == SIGN_IN_REQUIRED_MESSAGE) {
            db.syncMetaDao().put(KEY_LAST_ERROR, null)
        }
    }

    /** A locally built Unauthorized error carrying the sign-in message. */
    private fun signInRequiredError(): ApiException.Unauthorized = ApiException.Unauthorized(
        // Shaped like the server's own 401 body.
        ApiErrorBody(code = "unauthenticated", message = SIGN_IN_REQUIRED_MESSAGE),
    )

    /** Forgets the pull watermark and cursor. */
    private suspend fun forgetWatermark() {
        // All three keys are dropped together so that no cursor outlives its watermark.
        db.syncMetaDao().delete(KEY_LAST_SYNC_AT)
        db.syncMetaDao().delete(KEY_PULL_CURSOR)
        db.syncMetaDao().delete(KEY_PULL_SHORT)
    }

    /**
     * Records what the pull could not land: the missing record count, the
     * per-table shortfalls and the first note. A complete pull clears all three.
     */
    private suspend fun publishReconciliation(reconciliation: PageReconciliation) {
        if (reconciliation.isComplete) {
            db.syncMetaDao().put(KEY_UNREADABLE_RECORDS, null)
            db.syncMetaDao().put(KEY_UNREADABLE_TABLES, null)
            db.syncMetaDao().put(KEY_UNREADABLE_DETAIL, null)
            return
        }
        db.syncMetaDao().put(KEY_UNREADABLE_RECORDS, reconciliation.missingRecords.toString())
        // This is stored as "table:missing" pairs joined by commas, for example "leads:2,notes:1".
        db.syncMetaDao().put(
            KEY_UNREADABLE_TABLES,
            reconciliation.shortfalls.joinToString(",") { "${it.table}:${it.missing}" },
        )
        // Only the first note is kept.
        db.syncMetaDao().put(KEY_UNREADABLE_DETAIL, reconciliation.notes.firstOrNull())
        Log.w(TAG, "pull kept the sync marker back: ${reconciliation.shortfalls}")
    }

    companion object {
        /** sync_meta keys. */
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val KEY_LAST_SUCCESS = "last_success_at"
        private const val KEY_LAST_ERROR = "last_error"
        private const val KEY_PULL_CURSOR = "pull_cursor"
        private const val KEY_PULL_SHORT = "pull_short"
        private const val KEY_UNREADABLE_RECORDS = "unreadable_records"
        private const val KEY_UNREADABLE_TABLES = "unreadable_tables"
        private const val KEY_UNREADABLE_DETAIL = "unreadable_detail"

        /** Set to "1" while the user must sign in again. */
        private const val KEY_AUTH_REQUIRED = "auth_required"

        /** Recorded as the last error while sign-in is required. */
        private const val SIGN_IN_REQUIRED_MESSAGE =
            "Sign in again to keep syncing. Nothing on this phone has been lost."
        private const val TAG = "SyncEngine"
    }
}
