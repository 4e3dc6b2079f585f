package ke.co.twinfusion.leadpulse.data.sync

/**
 * Decides whether a sync round may move its watermark forward.
 */
object WatermarkPolicy {

    /**
     * The watermark may move to [serverTimestamp] only when the round asked
     * to advance, the timestamp is positive, [reconciliation] is complete,
     * and no earlier page of the round came up short ([earlierPageShort]).
     */
    fun shouldAdvance(
        advanceWatermark: Boolean,
        serverTimestamp: Long,
        reconciliation: PageReconciliation,
        earlierPageShort: Boolean = false,
    ): Boolean =
        // Never advance to a timestamp of 0 or below.
        advanceWatermark &&
            serverTimestamp > 0 &&
            reconciliation.isComplete &&
            !earlierPageShort
}
