package ke.co.twinfusion.leadpulse.data.sync

import javax.inject.Inject
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.Mutation
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

class SyncEngine @Inject constructor(
    private val db: LeadPulseDatabase,
    private val outbox: Outbox
) {
    /**
     * PUSH: drain the outbox in batches. Stops when the queue has nothing sendable,
     * when a pass makes no progress, or after 100 passes. Returns the summed stats.
     */
    suspend fun push(deviceId: String): PushStats {
        var stats = PushStats()
        // Ids still queued after being sent during this sync. Later batches skip
        // them, and are fetched that many rows larger to make up for them.
        val excluded = mutableSetOf<Long>()
        for (pass in 1..100) { // hard cap on the number of passes
            val batch = db.mutationQueueDao()
                .nextBatch(200 + excluded.size)
            if (batch.isEmpty()) break

            // Pick what may be sent now, then fit it to the request body limit as
            // well as the count limit.
            val awaiting = db.mutationQueueDao().recordsAwaitingCreate().toSet()
            val sendable = PushBatching.sendable(batch, excluded, awaiting)
            if (sendable.isEmpty()) break
            val (slice, encodedBytes) = fitToBodyLimit(deviceId, sendable)
            if (slice.isEmpty()) {
                // Even one mutation can't travel — its payload alone is over the limit.
                // Sending it again next sync will not change the size, so condemn it now.
                val huge = sendable.first()
                // Integer division rounds down: 3,146,000 bytes is reported as 3072 KB.
                failPermanently(
                    huge,
                    "Too large to send: ${encodedBytes / 1024} KB, and the server " +
                        "accepts at most 2048 KB in one request."
                )
                stats += PushStats(failed = 1, retried = 1)
                continue
            }

            db.mutationQueueDao().setState(slice.map { it.id }, MutationStatus.IN_FLIGHT)

            val pass2 = sendSlice(deviceId, slice)
            stats += pass2
            // Without this, the next pass would read the same still-queued rows again and resend
            // them.
            excluded += db.mutationQueueDao().stillQueued(slice.map { it.id })
            // No progress this pass at all — stop, the rest stays queued.
            if (pass2.progressed == 0) break
        }
        return stats
    }

    /**
     * Build the wire mutation for a queued entity, resolving temporary ids. For a
     * non-create mutation without a uuid, the target server uuid is taken from the
     * record's current row.
     */
    private suspend fun wireFor(e: MutationQueueEntity): Mutation {
        val m = outbox.toWireMutation(e, ::resolveTempId)
        // A create has no server uuid to look up, so only non-create mutations fall through to the
        // row lookup.
        if (m.uuid != null || e.action == MutationAction.CREATE.wire) return m
        val uuid: String? = when (e.table) {
            "leads" -> db.leadDao().findByKey(e.recordLocalId)?.uuid
            "follow_ups" -> db.followUpDao().findByKey(e.recordLocalId)?.uuid
            "activities" -> db.activityDao().findByKey(e.recordLocalId)?.uuid
            "submissions" -> db.submissionDao().findByLocalId(e.recordLocalId)?.uuid
            else -> null
        }
        // If the record's row is gone or its table is unknown, the mutation goes out without a
        // uuid.
        return if (uuid != null) m.copy(uuid = uuid) else m
    }

}

data class PushStats(
    val attempted: Int = 0,
    val synced: Int = 0,
    val conflicts: Int = 0,
    val superseded: Int = 0,
    val failed: Int = 0,
    val retried: Int = 0
) {
    // Mutations the server settled in this result.
    val progressed: Int
        get() = synced + conflicts + superseded

    /**
     * Arguments are positional and must follow the constructor's field order.
     */
    operator fun plus(o: PushStats) = PushStats(
        attempted + o.attempted, synced + o.synced, conflicts + o.conflicts,
        superseded + o.superseded, failed + o.failed, retried + o.retried
    )
}
