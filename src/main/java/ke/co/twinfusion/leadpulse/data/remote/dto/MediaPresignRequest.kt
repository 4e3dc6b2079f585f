package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for presigning a media upload. The parent lead and activity are optional and
 * may be given as raw ids or as references.
 */
@Serializable
data class MediaPresignRequest(
    /** Media kind of the upload. */
    val kind: String,
    /** MIME type of the upload. */
    val mime: String,
    @Serializable(FlexLong::class) val size: Long,
    @SerialName("client_id") val clientId: String,
    /** Parent lead by server id. */
    @SerialName("lead_id") @Serializable(FlexLong::class) val leadId: Long? = null,
    /** Parent lead by uuid. */
    @SerialName("lead_uuid") val leadUuid: String? = null,
    /** Parent lead by reference. */
    @SerialName("lead_ref") val leadRef: String? = null,
    /** Parent activity by server id. */
    @SerialName("activity_id") @Serializable(FlexLong::class) val activityId: Long? = null,
    /** Parent activity by reference. */
    @SerialName("activity_ref") val activityRef: String? = null,
    /** Key of the form control the media belongs to. */
    @SerialName("form_field_key") val formFieldKey: String? = null,
    @Serializable(LenientGeo::class) val geo: GeoPoint? = null,
    /** Capture time. */
    @SerialName("taken_at") val takenAt: String? = null,
)
