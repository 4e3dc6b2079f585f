package ke.co.twinfusion.leadpulse.data.local.entity

import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

/**
 * Queued mutation record.
 */
data class MutationQueueEntity(
    val id: Long = 0,

    val mutationId: String,

    val table: String,

    val action: String,

    val recordUuid: String? = null,
    val clientId: String? = null,
    val recordLocalId: String,
    val payloadJson: String,

    val baseUpdatedAt: String? = null,

    val timestampIso: String,

    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastError: String? = null,
    val lastAttemptAt: Long? = null,
    val state: MutationStatus = MutationStatus.PENDING
)
