package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.json.JsonObject

/**
 * Locally stored notification.
 */
@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey val id: Long,
    val event: String = "",
    val title: String = "",
    val body: String? = null,
    val link: String? = null,
    val icon: String? = null,
    val entityType: String? = null,
    val entityId: Long? = null,
    val data: JsonObject? = null,
    val readAt: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
