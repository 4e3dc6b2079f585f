package ke.co.twinfusion.leadpulse.data.sync

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import ke.co.twinfusion.leadpulse.DataModule
import ke.co.twinfusion.leadpulse.R

/**
 * Background sync: runs the same [SyncEngine] round the app uses elsewhere.
 *
 * A not-signed-in device records that sign-in is required, skips sync and
 * reports success rather than burning retries.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Returns the shared services of the app.
        val app = DataModule.get(applicationContext)

        if (app.sessionStore.accessToken() == null) {
            // Record the state, then skip: there is nothing to sync until the
            // user signs in again. Each call sits in its own guard so a
            // failure here cannot change the worker's result.
            runCatching { app.syncEngine.recordSignInRequired() }
            // The update check still runs while signed out.
            runCatching { app.updateChecker.checkInBackground() }
            return Result.success()
        }

        val fullResync = inputData.getBoolean(KEY_FULL_RESYNC, false)
        return try {
            // A throw from the round is caught below and retried.
            val result = app.syncEngine.sync(fullResync = fullResync)
            // Chase attachments once the round succeeded or pushed anything.
            if (result.success || result.pushedAnything) {
                // KEEP in uploadMediaNow means back-to-back rounds queue at most one upload.
                app.syncScheduler.uploadMediaNow()
            }
            // Background update check; its failure must not become this
            // round's result.
            runCatching { app.updateChecker.checkInBackground() }
            when {
                result.success -> Result.success()
                // Errors that are not ApiException count as retryable.
                result.isRetryable -> Result.retry()
                else -> {
                    // WorkManager won't retry a permanent failure, so leave
                    // one diagnostic line explaining why.
                    Log.w(TAG, "sync failed permanently: ${result.error?.message}")
                    Result.failure()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "sync worker threw", e)
            Result.retry()
        }
    }

    /**
     * WorkManager may call this to run expedited work as a foreground service.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(applicationContext, applicationContext.getString(R.string.sync_in_progress))

    companion object {
        const val KEY_FULL_RESYNC = "full_resync"
        private const val TAG = "SyncWorker"

        // A fixed id makes each run update the same notification instead of stacking new ones.
        const val NOTIFICATION_ID = 4201

        /** Builds the foreground notification for expedited sync work. */
        fun foregroundInfo(context: Context, text: String): ForegroundInfo {
            // On Android 8 and later, a notification is only shown through a channel registered
            // under this id.
            val notification = NotificationCompat.Builder(context, "leadpulse.sync")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            // 29 is Android Q.
            return if (Build.VERSION.SDK_INT >= 29) {
                // Q+ takes an explicit foreground service type.
                ForegroundInfo(
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                ForegroundInfo(NOTIFICATION_ID, notification)
            }
        }
    }
}
