/*
 * Models one activity logged against a lead, decoded from JSON whose snake_case keys are mapped
 * through SerialName. Every field except type is nullable with a default, so missing keys still
 * decode, and type falls back to "note". Ids, counts, meta and geo use the FlexLong, FlexInt,
 * LenientJsonObject and LenientGeo serializers.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexInt
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientGeo
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientJsonObject

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * localKey and isSynced are getter-only, so they are recomputed on each access and never
 * serialized. With no uuid or clientId and id 42, localKey is "activity-42". If id is also null,
 * it is "activity-null".
 */
@Serializable
data class Activity(
    @Serializable(FlexLong::class) val id: Long? = null,
    val uuid: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    @Serializable(FlexLong::class) @SerialName("lead_id") val leadId: Long? = null,
    @SerialName("lead_uuid") val leadUuid: String? = null,
    @Serializable(FlexLong::class) @SerialName("user_id") val userId: Long? = null,
    val type: String = "note",
    val direction: String? = null,
    val outcome: String? = null,
    val subject: String? = null,
    val body: String? = null,
    @Serializable(FlexInt::class) @SerialName("duration_minutes") val durationMinutes: Int? = null,
    @Serializable(FlexInt::class) @SerialName("distance_from_lead_m") val distanceFromLeadMeters: Int? = null,
    @Serializable(FlexLong::class) @SerialName("follow_up_id") val followUpId: Long? = null,
    @Serializable(LenientJsonObject::class) val meta: JsonObject? = null,
    @Serializable(LenientGeo::class) val geo: GeoPoint? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
) {
    // Stable key: server uuid first, then the client-generated id, then the numeric id.
    val localKey: String get() = uuid ?: clientId ?: "activity-$id"
    /**
     * True whenever uuid is set, even if clientId is too, and in that case localKey also resolves
     * to uuid.
     */
    val isSynced: Boolean get() = uuid != null
}
