package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import java.util.concurrent.CancellationException
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Delta sync: one cycle pulls, recovers stuck records, pushes, and pulls the push's echoes back.
 */
class SyncEngine(
    private val db: LeadPulseDatabase,
    private val session: SessionTokens,
    private val updateGate: suspend () -> String?,
) {
    private val _phase = MutableStateFlow(SyncPhase.IDLE)

    /**
     * @param fullResync drop the watermark first and re-pull everything.
     */
    private suspend fun runCycle(fullResync: Boolean = false): SyncResult {
        // An old build must stop here, before it can upload anything. A failing probe counts as
        // "no update required".
        val requiredVersion = runCatching { updateGate() }.getOrNull()
        if (requiredVersion != null) {
            db.syncMetaDao().put(
                "last_error",
                "Update required: the server no longer accepts this version. " +
                    "Install $requiredVersion or newer \u2014 everything on this phone is kept.",
            )
            _phase.value = SyncPhase.FAILED
            return SyncResult(
                success = false,
                error = ApiException.ClientTooOld(requiredVersion),
            )
        }
        // No session means not even a pull can run. Say so as a typed sign-in failure instead of
        // discovering it as an anonymous network error on the first request.
        if (session.accessTokenBlocking() == null) {
            recordSignInRequired()
            _phase.value = SyncPhase.FAILED
            return SyncResult(success = false, error = signInRequiredError())
        }
        val deviceId = session.deviceIdBlocking()

        // Start empty so finish() always has stats, even when a step throws.
        var pullStats = MergeStats()
        var pushStats = PushStats()
        // Must run before the first pull so that pull starts without a watermark.
        if (fullResync) forgetWatermark()

        // Pull before push. A failed pull does NOT stop the push; the pull error is still
        // returned with the result.
        var pullError: Throwable? = null
        try {
            _phase.value = SyncPhase.PULLING
            pullStats = pull(deviceId)
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops. Caught as an ordinary Exception,
            // it would be recorded as a pull error and the cycle would carry on to push.
            throw e
        } catch (e: Exception) {
            pullError = e
            Log.w("SyncEngine", "pull failed, pushing anyway: ${e.message}")
        }

        // Repair records that stay stuck after the pull. A failure here is reported like a pull
        // failure, unless the pull itself already failed.
        try {
            // Runs even when the pull failed, adding its counts to whatever the pull produced.
            pullStats = pullStats + recoverIfStuck(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the first error, so a pull failure is not replaced by a later recovery failure.
            pullError = pullError ?: e
            Log.w("SyncEngine", "stuck-device recovery failed: ${e.message}")
        }

        // Do not spend the outbox while the server refuses every request.
        if (refusesEveryRequest(pullError)) {
            // No push is attempted, so pushStats stays empty and no push error is reported.
            return finish(pullStats, pushStats, pullError, null)
        }

        // Push EVEN IF the pull errored; a rejected push reports its own error.
        var pushError: Throwable? = null
        try {
            _phase.value = SyncPhase.PUSHING
            pushStats = push(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            pushError = e
            Log.w("SyncEngine", "push failed: ${e.message}")
        }

        // Pull back what the push just sent so local rows and watermark move in the same cycle.
        if (pushStats.sent > 0 && pullError == null) {
            try {
                _phase.value = SyncPhase.PULLING
                val again = pull(deviceId)
                pullStats = pullStats + again
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                pullError = e
                Log.w("SyncEngine", "trailing pull failed: ${e.message}")
            }
        }

        // Both errors are passed separately, so a pull failure does not hide a push failure.
        return finish(pullStats, pushStats, pullError, pushError)
    }

    companion object
}
