package ke.co.twinfusion.leadpulse.data.local.entity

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
        Index("pendingSync"),
        Index("assignedTo"),
        Index("leadUuid"),
        Index("clientId"),
        Index("status"),
        Index("dueAt"),
    ],
)
/**
 * localUpdatedAt defaults to construction time only; copy() keeps the old value unless it is
 * passed explicitly.
 */
data class FollowUpEntity(
    @PrimaryKey val localId: String,

    // --- Sync keys ---
    val uuid: String? = null,
    val serverId: Long? = null,

    // --- Linkage ---
    val clientId: String? = null,
    val leadLocalId: String? = null,
    val leadUuid: String? = null,
    val leadServerId: Long? = null,

    // --- Assignment ---
    val assignedTo: Long? = null,
    val createdBy: Long? = null,

    // --- Content ---
    val title: String = "",
    val type: String? = null,
    val priority: String = "normal",
    val dueAt: Long? = null,
    val durationMinutes: Int? = null,
    val reminderAt: Long? = null,
    val status: String = "pending",

    // --- Completion ---
    val notes: String? = null,
    val outcome: String? = null,
    val completedAt: Long? = null,
    val completedActivityId: Long? = null,

    val geo: GeoPoint? = null,
    val deviceId: String? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null,

    // --- Sync bookkeeping ---
    val pendingSync: Boolean = false,
    val baseUpdatedAt: String? = null,
    val localUpdatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Depends only on uuid, so a record that has a uuid but still has pendingSync set counts as
     * synced; serverId is not checked.
     */
    val isSynced: Boolean get() = uuid != null
    /**
     * Either signal is enough, so a row with completedAt set counts as done even while status is
     * still "pending".
     */
    val isDone: Boolean get() = status == "done" || completedAt != null
}
