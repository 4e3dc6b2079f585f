/*
 * Describes one media item as exchanged with the remote API, decoded and encoded by
 * kotlinx.serialization. The SerialName annotations map snake_case JSON keys to the camelCase
 * properties. The numeric fields use the FlexLong and FlexInt serializers instead of the built-in
 * ones, and geo uses LenientGeo. Every property has a default, so a payload that leaves out any
 * key still decodes.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key takes its default here: kind becomes "photo", mime becomes
 * "application/octet-stream" and status becomes "pending". Every other missing field becomes null.
 * Timestamps stay as the raw strings the server sent and are not parsed.
 */
@Serializable
data class MediaRecordDto(
    @Serializable(with = FlexLong::class) val id: Long? = null,
    val uuid: String? = null,
    @SerialName("lead_id") @Serializable(with = FlexLong::class) val leadId: Long? = null,
    @SerialName("activity_id") @Serializable(with = FlexLong::class) val activityId: Long? = null,
    @SerialName("submission_id") @Serializable(with = FlexLong::class) val submissionId: Long? = null,
    @SerialName("form_field_key") val formFieldKey: String? = null,
    @SerialName("user_id") @Serializable(with = FlexLong::class) val userId: Long? = null,
    val kind: String = "photo",
    val mime: String = "application/octet-stream",
    @SerialName("size_bytes") @Serializable(with = FlexLong::class) val sizeBytes: Long? = null,
    @Serializable(with = FlexInt::class) val width: Int? = null,
    @Serializable(with = FlexInt::class) val height: Int? = null,
    @SerialName("duration_seconds") @Serializable(with = FlexInt::class) val durationSeconds: Int? = null,
    val sha256: String? = null,
    @SerialName("original_name") val originalName: String? = null,
    val status: String = "pending",
    @SerialName("client_id") val clientId: String? = null,
    @Serializable(with = LenientGeo::class) val geo: GeoPoint? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    val url: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
)
