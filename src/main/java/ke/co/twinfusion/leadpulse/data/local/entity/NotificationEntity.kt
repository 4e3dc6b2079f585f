package ke.co.twinfusion.leadpulse.data.local.entity

import kotlinx.serialization.json.JsonObject

/**
 * Locally stored notification.
 */
data class NotificationEntity(
    val id: Long,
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
