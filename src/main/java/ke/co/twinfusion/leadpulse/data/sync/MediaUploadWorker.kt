package ke.co.twinfusion.leadpulse.data.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.DataModule
import ke.co.twinfusion.leadpulse.R

/**
 * Sends queued local photos in batches, retrying while uploads remain or fail.
 */
class MediaUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val graph = DataModule.get(applicationContext)
        // Without a token nothing is uploaded, and success stops the worker from rescheduling
        // itself while signed out.
        if (graph.sessionStore.accessToken() == null) return Result.success()

        val pending = graph.database.mediaDao().pendingCount()
        if (pending == 0) return Result.success()

        // Larger backlogs run as foreground work; failing to promote is ignored.
        if (pending >= FOREGROUND_THRESHOLD) {
            // setForeground can throw, for example when foreground starts are not allowed; the
            // upload still runs in the background.
            runCatching { setForeground(getForegroundInfo()) }
        }

        return try {
            val stats = graph.mediaUploader.uploadPending(BATCH_SIZE)
            // Progress was made and photos remain, so another pass is scheduled. With nothing
            // confirmed and nothing failed, this falls through to success.
            if (stats.confirmed > 0 && graph.database.mediaDao().pendingCount() > 0) {
                // More to do — come back for the rest.
                Result.retry()
            } else if (stats.failed > 0) {
                Result.retry()
            } else {
                Result.success()
            }
        } catch (e: Exception) {
            // Any exception counts as transient and leads to a retry, never a failure.
            Log.w(TAG, "media upload worker threw", e)
            Result.retry()
        }
    }

    /**
     * setForeground calls this for the notification shown on large backlogs.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val title = applicationContext.getString(R.string.media_uploading)
        return SyncWorker.foregroundInfo(applicationContext, title)
    }

    companion object {
        private const val TAG = "MediaUploadWorker"
        /** Files handed to one upload pass. */
        private const val BATCH_SIZE = 10

        /** At or above this many queued photos, show the foreground notification. */
        private const val FOREGROUND_THRESHOLD = 3
    }
}
