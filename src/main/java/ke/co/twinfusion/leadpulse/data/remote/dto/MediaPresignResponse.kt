/*
 * Serializable model of a JSON reply holding a media UUID and an upload target, plus optional
 * metadata.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only media_uuid and upload must be present; any other absent key decodes to null.
 */
@Serializable
data class MediaPresignResponse(
    @SerialName("media_uuid") val mediaUuid: String,
    val upload: MediaUploadTarget,
    @SerialName("expires_at") val expiresAt: String? = null,
    val driver: String? = null,
    @SerialName("confirm_url") val confirmUrl: String? = null,
    /** Decoded with FlexLong so the value is read leniently. */
    @SerialName("max_bytes") @Serializable(with = FlexLong::class) val maxBytes: Long? = null,
)
