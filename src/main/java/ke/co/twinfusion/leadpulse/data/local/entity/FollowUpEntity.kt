/*
 * Defines the Room row for a follow-up: its local key, optional server keys, links to a client or
 * lead, schedule, completion details and sync bookkeeping, plus two computed flags that read sync
 * and completion state from those columns.
 */
package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/**
 * A scheduled future contact with a lead or client.
 *
 * [uuid] is null until the server accepts the record.
 */
@Entity(
    tableName = "follow_ups",
    indices = [
        Index("uuid"),
        Index("pending_sync"),
        Index("assignedTo"),
        Index("lead_uuid"),
        Index("client_id"),
        Index("status"),
        Index("due_at"),
    ],
)
/**
 * localId is the only required key, and localUpdatedAt defaults to the construction time; because
 * copy() reuses current values, a copied row keeps the old localUpdatedAt unless it is passed
 * explicitly.
 */
data class FollowUpEntity(
    @PrimaryKey @ColumnInfo(name = "local_id") val localId: String,

    // --- Sync keys ---
    val uuid: String? = null,
    @ColumnInfo(name = "server_id") val serverId: Long? = null,

    // --- Linkage ---
    @ColumnInfo(name = "client_id") val clientId: String? = null,
    @ColumnInfo(name = "lead_local_id") val leadLocalId: String? = null,
    @ColumnInfo(name = "lead_uuid") val leadUuid: String? = null,
    @ColumnInfo(name = "lead_server_id") val leadServerId: Long? = null,

    // --- Assignment ---
    val assignedTo: Long? = null,
    val createdBy: Long? = null,

    // --- Content ---
    val title: String = "",
    val type: String? = null,
    val priority: String = "normal",
    @ColumnInfo(name = "due_at") val dueAt: Long? = null,
    val durationMinutes: Int? = null,
    val reminderAt: Long? = null,
    val status: String = "pending",

    // --- Completion ---
    val notes: String? = null,
    val outcome: String? = null,
    @ColumnInfo(name = "completed_at") val completedAt: Long? = null,
    val completedActivityId: Long? = null,

    val geo: GeoPoint? = null,
    val deviceId: String? = null,
    val createdAt: Long? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,

    // --- Sync bookkeeping ---
    @ColumnInfo(name = "pending_sync") val pendingSync: Boolean = false,
    val baseUpdatedAt: String? = null,
    val localUpdatedAt: Long = System.currentTimeMillis(),
) {
    // Only uuid is checked, so a row with a serverId but no uuid is unsynced, while a row with a
    // uuid and pendingSync true still reports synced.
    val isSynced: Boolean get() = uuid != null
    // Either signal suffices; for example, status "pending" with completedAt set still counts as
    // done.
    val isDone: Boolean get() = status == "done" || completedAt != null
}
