package ke.co.twinfusion.leadpulse.data.repo

import android.content.Context
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.sync.Outbox
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File

/**
 * Private, queued media capture (photos + voice).
 */
class MediaRepository(context: Context, private val db: LeadPulseDatabase) {

    private val mediaDir: File =
        File(context.applicationContext.filesDir, "media").apply { mkdirs() }

    fun observeForLead(leadKey: String): Flow<List<MediaItem>> =
        db.mediaDao().observeForLead(leadKey).map { it.map(MediaEntity::toDomain) }

    fun observeForActivity(activityKey: String): Flow<List<MediaItem>> =
        db.mediaDao().observeForActivity(activityKey).map { it.map(MediaEntity::toDomain) }

    fun observePendingCount(): Flow<Int> = db.mediaDao().observePendingCount()

    /**
     * Step 1: allocate a capture target. Creates the DB row up-front and returns the [File] the
     * camera/recorder should write to. Call [onCaptured] after.
     */
    suspend fun prepareCapture(
        leadKey: String? = null,
        activityKey: String? = null,
        submissionLocalId: String? = null,
        formFieldKey: String? = null,
        kind: String = "photo",
        mime: String = "image/jpeg",
    ): PreparedCapture {
        val localId = Outbox.newClientId("m")
        // Order matters: png and jpeg are matched first, and every other audio type gets m4a, so
        // "audio/ogg" is written as "<id>.m4a".
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("jpeg") || mime.contains("jpg") -> "jpg"
            mime.startsWith("audio") -> "m4a"
            else -> "bin"
        }
        val file = File(mediaDir, "$localId.$ext")
        // A key that matches no lead leaves the lead fields null; the row is still created, just
        // unlinked.
        val lead = leadKey?.let { db.leadDao().findByKey(it) }
        val activity = activityKey?.let { db.activityDao().findByKey(it) }
        db.mediaDao().upsert(
            MediaEntity(
                localId = localId,
                clientId = localId,   // == localId
                kind = kind,
                mime = mime,
                leadLocalId = lead?.localId,
                leadUuid = lead?.uuid,
                leadServerId = lead?.serverId,
                activityLocalId = activity?.localId,
                activityUuid = activity?.uuid,
                activityServerId = activity?.serverId,
                submissionLocalId = submissionLocalId,
                formFieldKey = formFieldKey,
                localPath = file.absolutePath,
                uploadState = MediaUploadState.LOCAL,
                // Eligible at once when its lead or activity is already on the server; otherwise
                // it waits for applyLeadIdentity / applyActivityIdentity.
                nextAttemptAt = if (lead?.uuid != null || activity?.uuid != null) 0L else null,
            ),
        )
        return PreparedCapture(localId, file)
    }

    /**
     * Step 2: called once the camera/recorder finished writing the prepared file. Records its size,
     * dimensions, geo and capture time and leaves it queued as LOCAL.
     *
     * Fails safe (returns false) if the capture yielded no usable file; the row is then soft-deleted.
     */
    suspend fun onCaptured(
        localId: String,
        geo: GeoPoint?,
        takenAt: Long = System.currentTimeMillis(),
        width: Int? = null,
        height: Int? = null,
    ): Boolean {
        val entity = db.mediaDao().findByLocalId(localId) ?: return false
        val file = entity.localPath?.let(::File)
        // A zero-length file counts as a failed capture, for example a camera cancelled after the
        // target was created.
        if (file == null || !file.exists() || file.length() == 0L) {
            db.mediaDao().softDelete(localId)   // drop the placeholder row
            return false
        }

        db.mediaDao().upsert(
            entity.copy(
                size = file.length(),
                width = width ?: entity.width,
                height = height ?: entity.height,
                takenAt = takenAt,
                geo = geo ?: entity.geo,
                uploadState = MediaUploadState.LOCAL,
                updatedAt = System.currentTimeMillis(),
            ),
        )
        return true
    }

    /**
     * Attaches an already-existing file from outside the app's private dir: copies it into the
     * private media dir then runs the normal [onCaptured] path. Fails safe — returns null (nothing
     * queued) if there is no usable source file.
     */
    suspend fun attachExistingFile(
        file: File,
        leadKey: String? = null,
        activityKey: String? = null,
        formFieldKey: String? = null,
        kind: String = "photo",
        mime: String = "image/jpeg",
        geo: GeoPoint? = null,
    ): String? {
        // Checked before prepareCapture so an empty source creates no row and no target file.
        if (!file.exists() || file.length() == 0L) return null
        val prepared = prepareCapture(leadKey, activityKey, null, formFieldKey, kind, mime)
        file.copyTo(prepared.file, overwrite = true)
        return if (onCaptured(prepared.localId, geo)) prepared.localId else null
    }

    /** Drops a capture without leaking a stray file. */
    suspend fun discard(localId: String) {
        val e = db.mediaDao().findByLocalId(localId)
        // A failed file delete must not block the soft delete below.
        runCatching { e?.localPath?.let { File(it).delete() } }
        db.mediaDao().softDelete(localId)
    }

    /** Re-queues an attachment as LOCAL. */
    suspend fun retry(localId: String) {
        val e = db.mediaDao().findByLocalId(localId) ?: return
        // Upsert the cleared copy first so it doesn't overwrite the reset upload state.
        db.mediaDao().upsert(e.copy(uploadUrl = null, lastError = null))
        // Due now, so the next upload pass picks the row again.
        db.mediaDao().setUploadState(localId, MediaUploadState.LOCAL, 0, null, 0L)
    }

    /** Evicts the local bytes of confirmed uploads; returns how many files were removed. */
    suspend fun evictUploadedFiles(): Int {
        // listFiles returns null if the directory is missing or unreadable, which reports zero
        // evictions.
        val files = mediaDir.listFiles() ?: return 0
        var n = 0
        for (f in files) {
            // Files are named "<localId>.<ext>" and clientMediaId equals localId, so the bare file
            // name finds the row. Files with no matching row are skipped, not deleted.
            val entity = db.mediaDao().findByClientId(f.nameWithoutExtension) ?: continue
            // localPath is cleared only when the delete succeeded, so a row never loses the path
            // of bytes still on disk.
            if (entity.isConfirmed && f.delete()) {
                db.mediaDao().upsert(entity.copy(localPath = null))
                n++
            }
        }
        return n
    }
}
