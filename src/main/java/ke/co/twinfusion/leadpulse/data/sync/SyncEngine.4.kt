package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import kotlinx.coroutines.flow.MutableStateFlow

/** Pulls remote changes page by page and merges them into local storage. */
class SyncEngine(
    private val db: LeadPulseDatabase,
    private val api: ApiClient,
    private val merger: SyncMerger,
    private val _phase: MutableStateFlow<SyncPhase>,
) {

    /** One-shot stuck-device recovery (see [StuckDeviceRecovery]). */
    @Volatile private var recoveryFired = false

    /**
     * Diagnose a stuck device and, if warranted, fix it with a one-shot full re-seed.
     *
     * The [StuckDeviceRecovery] *decision* is pure; this is the thin glue that
     * gathers its inputs from Room and the API. Double-gated so it costs little once
     * a device is healthy: it probes the API only when the cheap local signals
     * already look empty, and re-seeds only when [StuckDeviceRecovery.shouldRecover]
     * agrees.
     *
     * A failed probe logs a warning and counts as zero remote forms.
     *
     * @return stats from the recovery re-seed, or empty [MergeStats] if no recovery
     *   ran (the device was healthy, the probe could not confirm a problem, or it
     *   already ran once).
     */
    private suspend fun recoverIfStuck(deviceId: String): MergeStats {
        val watermark = db.syncMetaDao().lastSyncAt()
        val localActive = db.formDao().countActive()

        if (!StuckDeviceRecovery.isWorthProbing(localActive, watermark, recoveryFired)) {
            return MergeStats()
        }

        // Probe the API's real count. Best-effort: on any failure take the safe side
        // (treat as 0) so a transient error can never trigger a re-seed.
        val remoteForms = try {
            api.listForms().size
        } catch (e: Throwable) {
            Log.w("SyncEngine", "stuck-device probe could not reach GET /forms: ${e.message}")
            0
        }

        val probe = StuckDeviceRecovery.Probe(
            localFormCount = localActive,
            remoteFormCount = remoteForms,
            watermarkLastSyncAt = watermark,
            alreadyRecovered = recoveryFired,
        )
        if (!StuckDeviceRecovery.shouldRecover(probe)) return MergeStats()

        // Mark before running so a mid-recovery crash can never loop forever.
        recoveryFired = true
        StuckDeviceRecovery.log(probe)
        // Must run before pull, which reads lastSyncAt as its since value; clearing it first makes
        // the re-seed request everything rather than only changes after the stale watermark.
        forgetWatermark()
        // pull sets a phase only after its first page arrives, so PULLING is set here to cover
        // that first request.
        _phase.value = SyncPhase.PULLING
        return pull(deviceId)
    }

    /** Pull until the server has no more pages, stopping after 200 pages. */
    suspend fun pull(deviceId: String): MergeStats {
        var total = MergeStats()
        // Starts from a stored cursor when one exists; null requests the first page.
        var cursor: String? = db.syncMetaDao().get("pull_cursor")
        // Read once, so every page in this run is requested with the same since value and only the
        // cursor moves between pages.
        val since = db.syncMetaDao().lastSyncAt()

        var pages = 0
        while (true) {
            val response = api.withRetry {
                api.pull(deviceId = deviceId, since = since, cursor = cursor)
            }
            _phase.value = SyncPhase.MERGING
            // Tell the merger whether this is the last page.
            total += merger.merge(response, !response.hasMore)
            _phase.value = SyncPhase.PULLING

            // A missing next cursor also ends the loop even when hasMore is true, since there is
            // no position to continue from.
            if (!response.hasMore || response.nextCursor == null) break
            cursor = response.nextCursor

            pages++
            if (pages > 200) {
                Log.w("SyncEngine", "pull stopped after 200 pages; cursor kept for next run")
                break
            }
        }
        return total
    }

    companion object
}
