/*
 * Room maps each instance to a row of the activities table, keyed by a local string id so that a
 * row can exist before the server assigns a uuid or serverId. The parent lead is linked by its
 * required local id, while its uuid and server id may stay null. localUpdatedAt defaults to the
 * clock in milliseconds at construction. The meta and geo fields are not plain column types, so
 * storing them needs type converters.
 */
package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.json.JsonObject

/**
 * Local record of a single lead activity: dual ids, client_id, occurred_at,
 * soft deletes and sync columns.
 */
@Entity(tableName = "activities")
data class ActivityEntity(
    @PrimaryKey @ColumnInfo(name = "local_id") val localId: String,
    val uuid: String? = null,
    @ColumnInfo(name = "server_id") val serverId: Long? = null,
    @ColumnInfo(name = "client_id") val clientId: String? = null,

    @ColumnInfo(name = "lead_local_id") val leadLocalId: String,
    @ColumnInfo(name = "lead_uuid") val leadUuid: String? = null,
    @ColumnInfo(name = "lead_server_id") val leadServerId: Long? = null,

    val userId: Long? = null,
    val type: String = "note",
    val direction: String? = null,
    val outcome: String? = null,
    val subject: String? = null,
    val body: String? = null,
    val durationMinutes: Int? = null,
    val distanceFromLeadMeters: Int? = null,
    val followUpId: Long? = null,
    val meta: JsonObject? = null,
    val geo: GeoPoint? = null,
    @ColumnInfo(name = "occurred_at") val occurredAt: Long? = null,
    val deviceId: String? = null,

    @ColumnInfo(name = "created_at") val createdAt: Long? = null,
    val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,
    @ColumnInfo(name = "pending_sync") val pendingSync: Boolean = false,
    val baseUpdatedAt: String? = null,
    val localUpdatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * This value comes from uuid alone and is not stored, since a getter with no backing field
     * gets no column. pendingSync is not checked, so an edited row that already has a uuid and has
     * pendingSync true still reads as synced.
     */
    val isSynced: Boolean get() = uuid != null
}
