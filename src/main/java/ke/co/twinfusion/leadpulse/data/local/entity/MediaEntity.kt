package ke.co.twinfusion.leadpulse.data.local.entity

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
data class MediaEntity(
    val localId: String,
    val mediaUuid: String? = null,
    val serverId: Long? = null,
    val clientId: String,
    val kind: String = "photo",
    val mime: String = "image/jpeg",
    val size: Long = 0L,
    val sha256: String? = null,
    val width: Int? = null,
    val height: Int? = null,

    val leadLocalId: String? = null,
    val leadUuid: String? = null,
    val leadServerId: Long? = null,
    val activityLocalId: String? = null,
    val activityUuid: String? = null,
    val activityServerId: Long? = null,
    val submissionLocalId: String? = null,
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

    val uploadState: MediaUploadState = MediaUploadState.LOCAL,
    val attempts: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long? = null,

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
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
