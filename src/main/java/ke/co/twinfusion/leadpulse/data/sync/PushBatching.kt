package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.ApiException

/**
 * Rules for building push batches from the outbox: sizing them by bytes, choosing what is
 * sendable this cycle, halving a batch, and deciding what a refusal means for the batch.
 */
object PushBatching {
    /** Bytes kept in reserve below the size limit. */
    const val BYTE_HEADROOM = 16 * 1024

    /**
     * Creates always pass the ordering filter in [sendable], since they are the ones that allocate
     * the UUID.
     */
    private const val CREATE = "create"

    /** Items per batch when no limit is given. */
    const val DEFAULT_BATCH = 50

    /**
     * How many leading items fit within [maxBytes]. [sizes] are the bytes of each item's payload,
     * [overheadBytes] is the rest of the envelope, and one separating byte is counted between items.
     *
     * Returns the number of leading items that fit, which is zero when the first item alone is too
     * large.
     */
    fun fitByBytes(sizes: List<Int>, overheadBytes: Int, maxBytes: Int): Int {
        // The running total starts at the envelope size. For example, sizes [10, 20, 30] with
        // overhead 5 and max 40 gives 15, then 36, then 67, which is over 40, so the result is 2.
        // An empty list returns 0 even if the overhead alone is over the limit.
        var bytes = overheadBytes
        sizes.forEachIndexed { index, size ->
            bytes += size + if (index == 0) 0 else 1 // the separating comma
            // At this point [index] is the count of items before this one, so the item that
            // overflows is left out.
            if (bytes > maxBytes) return index
        }
        // Every item fit.
        return sizes.size
    }

    /**
     * What the outbox walk sends this cycle. An item is eligible unless it was refused this cycle, and
     * unless it is an edit riding behind a create for the same record that has not been allocated a
     * UUID yet. At most [limit] items are returned.
     */
    fun sendable(
        candidates: List<MutationQueueEntity>,
        refusedThisCycle: Set<Long>,
        recordsAwaitingCreate: Set<String>,
        limit: Int = DEFAULT_BATCH,
    ): List<MutationQueueEntity> = candidates.asSequence()
        .filter { it.id !in refusedThisCycle }
        .filter { it.action == CREATE || it.recordUuid != null || it.recordLocalId !in recordsAwaitingCreate }
        .take(limit)
        .toList()

    /** Two contiguous halves, the first rounded up so a batch of one still makes progress. */
    fun <T> halves(batch: List<T>): Pair<List<T>, List<T>> {
        // Rounding up matters for small batches: 5 items split into 3 and 2, and 1 item splits
        // into 1 and 0. Both halves are views backed by [batch].
        val mid = (batch.size + 1) / 2
        return batch.subList(0, mid) to batch.subList(mid, batch.size)
    }

    enum class Refusal {
        /** Sending the same request again later is the remedy. */
        RETRY_LATER,

        /** Retrying the same bytes cannot produce a different answer. */
        STOP,

        /** Different bytes may well succeed, so spend an attempt on a smaller batch. */
        BISECT,
    }

    /**
     * Which refusals make the batch being sent wrong.
     *
     * Network, server and rate-limit failures are retried later. Unauthorized, too-old client,
     * not-found and conflict stop. Too-large and validation refusals bisect. A forbidden refusal
     * bisects only when its code starts with `http_`, and a malformed response bisects only when it
     * carries an HTTP status; otherwise both stop.
     */
    fun classify(error: ApiException): Refusal = when (error) {
        is ApiException.Network, is ApiException.Server,
        is ApiException.RateLimited,
        -> Refusal.RETRY_LATER
        is ApiException.Unauthorized, is ApiException.ClientTooOld,
        is ApiException.NotFound, is ApiException.Conflict,
        -> Refusal.STOP
        is ApiException.Forbidden ->
            if (error.body.code.startsWith("http_")) Refusal.BISECT else Refusal.STOP
        is ApiException.TooLarge, is ApiException.Validation -> Refusal.BISECT
        is ApiException.Malformed -> if (error.httpCode == null) Refusal.STOP else Refusal.BISECT
    }
}
