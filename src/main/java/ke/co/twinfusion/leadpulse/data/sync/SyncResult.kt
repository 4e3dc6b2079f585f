package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.remote.ApiException

/**
 * What a sync round accomplished. The pull and push phases are reported
 * separately ([merge]/[pullError] and [push]) so a pull failure and a push
 * outcome can both be shown for the same round.
 */
data class SyncResult(
    val success: Boolean,
    val merge: MergeStats = MergeStats(),
    val push: PushStats = PushStats(),
    val error: Throwable? = null,
    val pullError: Throwable? = null,
) {
    /**
     * A failed round is retryable unless its [error] is an [ApiException]
     * that reports itself as not retryable. A successful round is never
     * retryable.
     */
    val isRetryable: Boolean
        get() = !success && (error as? ApiException)?.isRetryable ?: true

    /**
     * True when this round's push applied any outbox op or had any rejected
     * as a conflict. Checked regardless of [success]: a round whose pull
     * failed can still have pushed.
     */
    val pushedAnything: Boolean
        get() = push.applied > 0 || push.conflicts > 0
}
