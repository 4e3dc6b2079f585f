package ke.co.twinfusion.leadpulse.data.local.entity

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.json.JsonObject

/**
 * Local record of a single lead activity: dual ids, client_id, occurred_at,
 * soft deletes and sync columns.
 */
data class ActivityEntity(
    val localId: String,
    val uuid: String? = null,
    val serverId: Long? = null,
    val clientId: String? = null,

    val leadLocalId: String,
    val leadUuid: String? = null,
    val leadServerId: Long? = null,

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
    val occurredAt: Long? = null,
    val deviceId: String? = null,

    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null,
    val pendingSync: Boolean = false,
    val baseUpdatedAt: String? = null,
    val localUpdatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Synced here means only that a uuid is set. serverId and pendingSync are not checked, so a
     * row with a uuid still reads as synced while pendingSync marks local edits awaiting upload.
     */
    val isSynced: Boolean get() = uuid != null
}
