/*
 * Room row for one lead in the "leads" table, keyed by a string localId rather than by a server
 * id. Server identifiers stay null until the lead is synced. Three getters (isSynced, isDeleted,
 * serverKey) derive state from uuid and deletedAt rather than from stored flags. JsonObject,
 * GeoPoint and List<String> fields can be stored only through Room type converters.
 */
package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.json.JsonObject

@Entity(tableName = "leads")
data class LeadEntity(
    @PrimaryKey @ColumnInfo(name = "local_id") val localId: String,

    // Server-assigned identifiers. A null uuid means the lead has not been synced yet.
    val uuid: String? = null,
    @ColumnInfo(name = "server_id") val serverId: Long? = null,
    @ColumnInfo(name = "client_id") val clientId: String? = null,

    val reference: String? = null,
    val formId: Long? = null,
    val formVersion: Int? = null,
    val pipelineId: Long? = null,
    @ColumnInfo(name = "stage_id") val stageId: Long? = null,
    val status: String = "new",

    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    val phoneE164: String? = null,
    val company: String? = null,
    val jobTitle: String? = null,

    val address: String? = null,
    val city: String? = null,
    val country: String? = null,
    val territoryId: Long? = null,

    val data: JsonObject? = null,
    val source: String? = null,
    val score: Int? = null,
    val priority: String = "normal",
    val value: Double? = null,
    val currency: String? = null,
    val tags: List<String> = emptyList(),

    @ColumnInfo(name = "assigned_to") val assignedTo: Long? = null,
    val assignedAt: Long? = null,
    val firstContactedAt: Long? = null,
    val lastActivityAt: Long? = null,
    val lastActivityType: String? = null,
    val activitiesCount: Int = 0,
    val nextFollowUpAt: Long? = null,
    val stageEnteredAt: Long? = null,
    val closedAt: Long? = null,
    val lostReason: String? = null,

    val consentMarketing: Boolean = false,
    val geo: GeoPoint? = null,
    val lat: Double? = null,
    val lng: Double? = null,

    val createdBy: Long? = null,
    val updatedBy: Long? = null,
    val deviceId: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,

    @ColumnInfo(name = "pending_sync") val pendingSync: Boolean = false,
    val baseUpdatedAt: String? = null,
    val localUpdatedAt: Long = System.currentTimeMillis(),
) {
    /** True once the lead has a server uuid. */
    val isSynced: Boolean get() = uuid != null
    // Any non-null deletedAt, even 0, counts as deleted. These getters have no backing field, so
    // they add no columns.
    val isDeleted: Boolean get() = deletedAt != null
    /** The id used to address this lead on the server (uuid when synced, else none). */
    val serverKey: String? get() = uuid
}
