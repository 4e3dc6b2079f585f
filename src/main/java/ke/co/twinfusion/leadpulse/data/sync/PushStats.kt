/*
 * Holds the six push-loop counters so that results from separate batches can be summed into one
 * total.
 */
package ke.co.twinfusion.leadpulse.data.sync

/** Counters from the push loop, added together with [plus]. */
data class PushStats(
    val sent: Int = 0,
    val applied: Int = 0,
    val conflicts: Int = 0,
    val rejected: Int = 0,
    val failed: Int = 0,
    val progressed: Int = 0,
) {
    /**
     * Adds each counter pairwise; for example, sent 3 plus sent 2 gives sent 5.
     */
    operator fun plus(other: PushStats) = PushStats(
        sent + other.sent,
        applied + other.applied,
        conflicts + other.conflicts,
        rejected + other.rejected,
        failed + other.failed,
        progressed + other.progressed,
    )
}
