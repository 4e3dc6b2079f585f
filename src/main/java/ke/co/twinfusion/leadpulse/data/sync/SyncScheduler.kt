package ke.co.twinfusion.leadpulse.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Background-sync orchestration through WorkManager: periodic and one-shot
 * [SyncWorker] runs, plus periodic and one-shot [MediaUploadWorker] runs.
 *
 * Every work request is constrained to [NetworkType.CONNECTED], so WorkManager
 * holds the job until a network is available and then runs it.
 */
class SyncScheduler(context: Context) {

    /**
     * Holds the application context, so a short-lived context passed in is not kept alive by this
     * scheduler.
     */
    private val workManager = WorkManager.getInstance(context.applicationContext)

    private val networkConstraints: Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Registers the periodic background sync tick, keeping an existing one. */
    fun schedulePeriodicSync() {
        // Retries back off exponentially from 30 seconds.
        val work = PeriodicWorkRequestBuilder<SyncWorker>(
            PERIODIC_INTERVAL_MINUTES, TimeUnit.MINUTES,
        )
            .setConstraints(networkConstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(TAG_SYNC)
            .build()
        // KEEP lets this run on every launch without resetting the period of an already registered
        // tick.
        workManager.enqueueUniquePeriodicWork(
            WORK_PERIODIC_SYNC,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    /**
     * One-shot expedited sync. If such a sync is already enqueued or running,
     * this request is dropped.
     */
    fun syncNow(fullResync: Boolean = false) {
        // Its unique name differs from WORK_MANUAL_SYNC, so an automatic one-shot and a manual
        // sync never replace or drop each other.
        workManager.enqueueUniqueWork(
            WORK_ONE_SHOT_SYNC,
            ExistingWorkPolicy.KEEP,
            oneShotRequest(fullResync),
        )
    }

    /**
     * A button-tapped sync: unlike [syncNow], an earlier pending or running
     * request of this kind is replaced, so the latest tap always starts fresh
     * work instead of being silently swallowed.
     */
    fun syncNowUserInitiated(fullResync: Boolean = false) {
        workManager.enqueueUniqueWork(
            WORK_MANUAL_SYNC,
            ExistingWorkPolicy.REPLACE,
            oneShotRequest(fullResync),
        )
    }

    /**
     * Once the expedited quota is used up, the request runs as ordinary work instead of being
     * rejected. SyncWorker reads the flag with a default of false.
     */
    private fun oneShotRequest(fullResync: Boolean): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(networkConstraints)
            .setInputData(Data.Builder().putBoolean(SyncWorker.KEY_FULL_RESYNC, fullResync).build())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(TAG_SYNC)
            .build()

    /** One-shot attachment upload. */
    fun uploadMediaNow() {
        val work = OneTimeWorkRequestBuilder<MediaUploadWorker>()
            .setConstraints(networkConstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(TAG_MEDIA)
            .build()
        // KEEP collapses repeated calls while an upload is pending into one run.
        workManager.enqueueUniqueWork(WORK_MEDIA_UPLOAD, ExistingWorkPolicy.KEEP, work)
    }

    /** Registers the periodic attachment-upload tick, keeping an existing one. */
    fun schedulePeriodicMediaUpload() {
        val work = PeriodicWorkRequestBuilder<MediaUploadWorker>(
            MEDIA_INTERVAL_MINUTES, TimeUnit.MINUTES,
        )
            .setConstraints(networkConstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(TAG_MEDIA)
            .build()
        workManager.enqueueUniquePeriodicWork(
            WORK_PERIODIC_MEDIA,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    /** Cancels every scheduled sync/media job. */
    fun cancelAll() {
        // Every request built here carries one of these two tags, so this covers both periodic and
        // one-shot work.
        workManager.cancelAllWorkByTag(TAG_SYNC)
        workManager.cancelAllWorkByTag(TAG_MEDIA)
    }

    companion object {
        const val TAG_SYNC = "leadpulse-sync"
        const val TAG_MEDIA = "leadpulse-media"

        const val WORK_PERIODIC_SYNC = "leadpulse.sync.periodic"
        const val WORK_ONE_SHOT_SYNC = "leadpulse.sync.now"
        const val WORK_MANUAL_SYNC = "leadpulse.sync.manual"
        const val WORK_MEDIA_UPLOAD = "leadpulse.media.now"
        const val WORK_PERIODIC_MEDIA = "leadpulse.media.periodic"

        // WorkManager's floor for PeriodicWorkRequest is 15 minutes.
        private const val PERIODIC_INTERVAL_MINUTES = 15L
        private const val MEDIA_INTERVAL_MINUTES = 30L
        private const val BACKOFF_SECONDS = 30L
    }
}
