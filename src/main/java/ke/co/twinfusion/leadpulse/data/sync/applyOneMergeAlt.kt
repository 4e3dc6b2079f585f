/*
 * This repeats the applyOneMerge delegation: the queued entry's table and the server result go
 * straight to mergeAuthoritativeRecord.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult

// File-scope bodies for the lambdas.
private suspend fun applyOneMergeAlt(engine: SyncEngine, queued: MutationQueueEntity, result: MutationResult) {
    engine.mergeAuthoritativeRecord(queued.table, result)
}
