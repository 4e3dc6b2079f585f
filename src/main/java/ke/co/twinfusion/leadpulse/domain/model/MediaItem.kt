package ke.co.twinfusion.leadpulse.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A captured media file (a photo by default) with its metadata, links to a
 * lead/activity and its upload state.
 *
 * [mediaUuid] may be absent; [clientId] is always present and serves as the
 * fallback key.
 */
@Serializable
data class MediaItem(
    @SerialName("media_uuid") val mediaUuid: String? = null,
    @SerialName("client_id") val clientId: String,
    val kind: String = "photo",
    val mime: String = "image/jpeg",
    val size: Long = 0,
    val sha256: String? = null,
    val width: Int? = null,
    val height: Int? = null,

    @SerialName("lead_uuid")     val leadUuid: String? = null,
    @SerialName("lead_ref")      val leadRef: String? = null,
    @SerialName("activity_uuid") val activityUuid: String? = null,
    @SerialName("activity_ref")  val activityRef: String? = null,
    @SerialName("form_field_key") val formFieldKey: String? = null,
    val geo: GeoPoint? = null,
    @SerialName("taken_at") val takenAt: String? = null,

    @SerialName("local_path") val localPath: String? = null,
    val url: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val state: MediaUploadState = MediaUploadState.LOCAL,
    val attempts: Int = 0,
    @SerialName("last_error") val lastError: String? = null,

    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /** Stable local key: the media uuid when known, otherwise the client id. */
    val localKey: String get() = mediaUuid ?: clientId

    /**
     * True only when the state is CONFIRMED. LOCAL, the default, and every other state count as
     * not uploaded, whatever url, thumbUrl, attempts or lastError hold. An item with a url set but
     * a different state still reads as not uploaded.
     */
    val isUploaded: Boolean
        get() = state == MediaUploadState.CONFIRMED
}
