package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState

/**
 * A photo or other attachment.
 *
 * The row stores what is needed to resume an upload:
 *
 *  - [uploadUrl] / [uploadMethod] / [uploadHeaders] / [uploadExpiresAt]: the
 *    presigned upload target, valid until [uploadExpiresAt] (no expiry when null).
 *  - [attempts] / [nextAttemptAt] / [lastError]: retry bookkeeping.
 */
@Entity(tableName = "media_uploads")
data class MediaEntity(
    @PrimaryKey @ColumnInfo(name = "local_id") val localId: String,
    val mediaUuid: String? = null,
    val serverId: Long? = null,
    @ColumnInfo(name = "client_id") val clientId: String,
    val kind: String = "photo",
    val mime: String = "image/jpeg",
    val size: Long = 0L,
    val sha256: String? = null,
    val width: Int? = null,
    val height: Int? = null,

    @ColumnInfo(name = "lead_local_id") val leadLocalId: String? = null,
    @ColumnInfo(name = "lead_uuid") val leadUuid: String? = null,
    @ColumnInfo(name = "lead_server_id") val leadServerId: Long? = null,
    @ColumnInfo(name = "activity_local_id") val activityLocalId: String? = null,
    @ColumnInfo(name = "activity_uuid") val activityUuid: String? = null,
    @ColumnInfo(name = "activity_server_id") val activityServerId: Long? = null,
    @ColumnInfo(name = "submission_local_id") val submissionLocalId: String? = null,
    val formFieldKey: String? = null,

    val geo: GeoPoint? = null,
    val takenAt: Long? = null,

    val localPath: String? = null,
    val url: String? = null,
    val thumbUrl: String? = null,

    val uploadUrl: String? = null,
    val uploadMethod: String = "PUT",
    val uploadHeaders: String? = null,
    val uploadExpiresAt: Long? = null,

    @ColumnInfo(name = "upload_state") val uploadState: MediaUploadState = MediaUploadState.LOCAL,
    val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "next_attempt_at") val nextAttemptAt: Long? = null,

    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,
) {
    /**
     * Only CONFIRMED counts as confirmed. Every other upload state, including a finished upload
     * not yet marked CONFIRMED, reads as false.
     */
    val isConfirmed: Boolean get() = uploadState == MediaUploadState.CONFIRMED

    /**
     * Whether the cached presign URL is still usable. We require a small safety
     * margin (30 s) so the upload has time to complete before the URL expires.
     */
    fun presignIsUsable(now: Long = System.currentTimeMillis()): Boolean {
        // Without a cached URL nothing is usable, whatever uploadExpiresAt holds.
        if (uploadUrl != null) {
            val expiresAt = uploadExpiresAt
            // Null expiry counts as usable. The comparison is strict, so a URL expiring exactly 30
            // 000 ms after now is rejected, while one expiring 30 001 ms after now is accepted.
            if (expiresAt == null || expiresAt > now + 30_000L) {
                return true
            }
        }
        return false
    }
}
