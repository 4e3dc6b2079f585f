/*
 * Chooses how one queued mutation is handled. If the server sent a result, it goes to applyOne
 * along with the shared id map and after-commit list. If no result came back, the mutation is
 * refused with a fixed message.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult

private suspend fun applyResultsLeft(
    result: MutationResult?, engine: SyncEngine, queued: MutationQueueEntity,
    idMappings: MutableMap<String, String>, afterCommit: MutableList<suspend () -> Unit>,
): Boolean =
    if (result != null) engine.applyOne(queued, result, idMappings, afterCommit)
    else engine.refuse(queued, "The server did not report on this change.")
