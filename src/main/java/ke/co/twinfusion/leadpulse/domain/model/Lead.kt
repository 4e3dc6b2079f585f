/*
 * Describes one sales lead as decoded from and encoded to snake_case JSON with
 * kotlinx.serialization, where each `@SerialName` ties a Kotlin property to its wire key. Every
 * property has a default, so a payload that leaves a key out still decodes: status falls back to
 * "new", priority to "normal", tags to an empty list, activitiesCount to 0 and consentMarketing to
 * false. Timestamps stay as raw strings and are never parsed here. The computed getters below are
 * not constructor properties, so they are recomputed on each read and do not take part in
 * data-class equality or `copy`.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexBool
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexDouble
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexInt
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientGeo
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientJsonObject
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientStringListSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Domain-level Lead.
 *
 * Tolerant decoding: fields whose wire shape may vary (string-or-long id,
 * bool-or-int consent, double-or-string value, etc.) are annotated with
 * the matching `Flex*` / `Lenient*` serializer.
 * [localKey] uses the server uuid first, then client_id, then a
 * synthetic key by Long id.
 */
@Serializable
data class Lead(
    @Serializable(with = FlexLong::class) val id: Long? = null,
    val uuid: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    val reference: String? = null,

    @SerialName("form_id") @Serializable(with = FlexLong::class) val formId: Long? = null,
    @SerialName("form_version") @Serializable(with = FlexInt::class) val formVersion: Int? = null,
    @SerialName("pipeline_id") @Serializable(with = FlexLong::class) val pipelineId: Long? = null,
    @SerialName("stage_id") @Serializable(with = FlexLong::class) val stageId: Long? = null,

    val status: String = "new",
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    @SerialName("phone_e164") val phoneE164: String? = null,
    val company: String? = null,
    @SerialName("job_title") val jobTitle: String? = null,

    val address: String? = null,
    val city: String? = null,
    val country: String? = null,
    @SerialName("territory_id") @Serializable(with = FlexLong::class) val territoryId: Long? = null,

    @Serializable(with = LenientJsonObject::class) val data: JsonObject? = null,

    val source: String? = null,
    @Serializable(with = FlexInt::class) val score: Int? = null,
    val priority: String = "normal",
    @Serializable(with = FlexDouble::class) val value: Double? = null,
    val currency: String? = null,
    @Serializable(with = LenientStringListSerializer::class) val tags: List<String> = emptyList(),

    @SerialName("assigned_to") @Serializable(with = FlexLong::class) val assignedTo: Long? = null,
    @SerialName("assigned_at") val assignedAt: String? = null,

    @SerialName("first_contacted_at") val firstContactedAt: String? = null,
    @SerialName("last_activity_at") val lastActivityAt: String? = null,
    @SerialName("last_activity_type") val lastActivityType: String? = null,
    @SerialName("activities_count") @Serializable(with = FlexInt::class)
    val activitiesCount: Int = 0,
    @SerialName("next_follow_up_at") val nextFollowUpAt: String? = null,
    @SerialName("stage_entered_at") val stageEnteredAt: String? = null,

    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("lost_reason") val lostReason: String? = null,
    @SerialName("consent_marketing") @Serializable(with = FlexBool::class)
    val consentMarketing: Boolean = false,

    @Serializable(with = LenientGeo::class) val geo: GeoPoint? = null,

    @SerialName("created_by") @Serializable(with = FlexLong::class) val createdBy: Long? = null,
    @SerialName("updated_by") @Serializable(with = FlexLong::class) val updatedBy: Long? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
) {
    /**
     * Stable key for the local cache. Server `uuid` wins; otherwise the
     * client-generated `client_id`; otherwise the synthetic `lead-<id>`.
     */
    val localKey: String get() = uuid ?: clientId ?: "lead-$id"

    // Only the presence of a server `uuid` counts, so a lead that carries only a `clientId` reads
    // as unsynced. When a uuid is assigned, `localKey` switches at the same moment: for example,
    // uuid null and clientId "c1" gives false and "c1", while uuid "u9" gives true and "u9".
    val isSynced: Boolean get() = uuid != null
    // Only whether `deletedAt` is non-null matters here, not its timestamp value, and the lead's
    // other fields are still readable after deletion.
    val isDeleted: Boolean get() = deletedAt != null

    /** Best available human-readable label for list/header UI. */
    val displayName: String
        get() = name.ifBlank { company ?: phone ?: reference ?: "Untitled lead" }
}
