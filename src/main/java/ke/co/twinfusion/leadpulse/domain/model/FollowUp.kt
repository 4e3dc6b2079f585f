/*
 * Holds one follow-up task as decoded from snake_case JSON. Every field has a default, so absent
 * keys still decode, and title, priority and status fall back to "", "normal" and "pending". The
 * computed properties give a record key, its sync state and its completion state from those
 * fields.
 */
package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexInt
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import ke.co.twinfusion.leadpulse.data.remote.dto.LenientGeo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ids and the duration go through FlexLong and FlexInt, and geo through LenientGeo, instead of the
 * default serializers.
 */
@Serializable
data class FollowUp(
    @Serializable(with = FlexLong::class) val id: Long? = null,
    val uuid: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("lead_id") @Serializable(with = FlexLong::class) val leadId: Long? = null,
    @SerialName("lead_uuid") val leadUuid: String? = null,
    @SerialName("assigned_to") @Serializable(with = FlexLong::class) val assignedTo: Long? = null,
    @SerialName("created_by") @Serializable(with = FlexLong::class) val createdBy: Long? = null,
    val title: String = "",
    val type: String? = null,
    val priority: String = "normal",
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("duration_minutes") @Serializable(with = FlexInt::class) val durationMinutes: Int? = null,
    @SerialName("reminder_at") val reminderAt: String? = null,
    val status: String = "pending",
    val notes: String? = null,
    val outcome: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("completed_activity_id") @Serializable(with = FlexLong::class) val completedActivityId: Long? = null,
    @Serializable(with = LenientGeo::class) val geo: GeoPoint? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
) {
    // Server uuid first, then the locally generated client id, then the numeric id.
    val localKey: String get() = uuid ?: clientId ?: "followup-$id"
    /**
     * Only uuid counts, so a record with just a clientId is unsynced, and its localKey changes
     * from the clientId to the uuid once one arrives.
     */
    val isSynced: Boolean get() = uuid != null
    /**
     * Either test suffices: status "pending" with a non-null completedAt still counts as done, and
     * the status match is case-sensitive.
     */
    val isDone: Boolean get() = status == "done" || completedAt != null
}
