/*
 * Hands one queued mutation's table name, together with the server's result for it, to the
 * engine's merge step.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult

private suspend fun applyOneMerge(engine: SyncEngine, queued: MutationQueueEntity, result: MutationResult) {
    engine.mergeAuthoritativeRecord(queued.table, result)
}
