package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

/**
 * View model for one queued mutation as rendered in the outbox inspector.
 * [recordLabel] is the human-readable label of the affected record.
 */
public data class OutboxRow(
    val mutationId: String,
    val table: String,
    val action: MutationAction,
    val status: MutationStatus,
    val recordKey: String?,
    val recordLabel: String,
    val queuedAtMillis: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
    val nextAttemptAtMillis: Long? = null,
)
