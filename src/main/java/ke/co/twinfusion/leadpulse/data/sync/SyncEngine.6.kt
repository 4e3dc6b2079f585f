package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import androidx.room.withTransaction
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.dto.Mutation
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPushRequest
import ke.co.twinfusion.leadpulse.domain.model.MutationAction

/**
 * The Room ↔ REST bridge.
 */
class SyncEngine(private val db: LeadPulseDatabase,
    private val api: ApiClient
) {

    /**
     * Reduces a candidate batch so its serialized `:push` body stays within
     * 2,080,768 bytes. Returns the batch to send and the encoded size of its FIRST
     * mutation (0 when there is none).
     */
    private suspend fun fitToBodyLimit(
        deviceId: String,
        candidates: List<MutationQueueEntity>
    ): Pair<List<MutationQueueEntity>, Int> {
        val sizes = candidates.map { e ->
            api.json.encodeToString(Mutation.serializer(), wireFor(e)).toByteArray(Charsets.UTF_8).size
        }
        // Measured with an empty mutation list, so each mutation's size adds on top of a fixed
        // envelope cost.
        val envelopeBytes = api.json.encodeToString(
            SyncPushRequest.serializer(),
            SyncPushRequest(deviceId, Converters.nowIso(), emptyList())
        ).toByteArray(Charsets.UTF_8).size

        val fit = PushBatching.fitByBytes(
            approxBytes = sizes,
            envelopeBytes = envelopeBytes,
            maxBodyBytes = 2_080_768
        )
        // An empty candidate list gives an empty batch and 0 for the first size.
        return candidates.take(fit) to (sizes.firstOrNull() ?: 0)
    }

    /**
     * Pushes one slice of the outbox, bisecting it when the server cannot take it as a
     * whole ([PushBatching.classify]).
     *
     * A refusal that lands on a single change fails that change permanently. Retryable
     * refusals mark the whole slice retrying and are rethrown.
     */
    private suspend fun sendSlice(deviceId: String, slice: List<MutationQueueEntity>): PushStats {
        val mutations = slice.map { wireFor(it) }
        val response = try {
            api.withRetry { api.syncApi.push(deviceId, SyncPushRequest(deviceId, Converters.nowIso(), mutations)) }
        } catch (e: ApiException) {
            when (PushBatching.classify(e)) {
                PushBatching.Refusal.RETRY_LATER, PushBatching.Refusal.STOP -> {
                    // Retryable: mark the whole slice retrying and let the caller back off.
                    db.mutationQueueDao().markRetrying(slice.map { it.id }, e.message)
                    throw e
                }
                PushBatching.Refusal.BISECT -> {
                    if (slice.size == 1) {
                        // Cannot split further: this is the mutation the server refused.
                        val only = slice.single()
                        val reason = "The server refused this change: ${describe(e)}"
                        failPermanently(only, reason)
                        return PushStats(mutationsFailed = 1, resultsApplied = 1)
                    }
                    Log.w(TAG, "push of ${slice.size} refused (${describe(e)}); splitting it to find the cause")
                    val (lower, upper) = PushBatching.halves(slice)
                    // Each half is pushed on its own, and the stats are summed. An 8-change slice
                    // with one bad change splits 8→4→2→1, and the clean halves are still sent. A
                    // retryable refusal in the lower half is rethrown before the upper half is
                    // sent. The lower halves already pushed stay pushed.
                    return sendSlice(deviceId, lower) + sendSlice(deviceId, upper)
                }
            }
        }
        val applied = applyResults(slice, response.results, response.idMappings)
        return PushStats(
            mutationsAttempted = slice.size,
            applied = response.applied,
            conflicted = response.conflicts,
            rejected = response.rejected,
            resultsApplied = applied
        )
    }

    /**
     * The server's reason for a refusal: the HTTP status where the exception type
     * implies or carries one, followed by its message.
     */
    private fun describe(e: ApiException): String {
        val code = when (e) {
            is ApiException.TooLarge -> 413
            is ApiException.Validation -> e.httpCode
            is ApiException.Forbidden -> 403
            is ApiException.Malformed -> e.httpCode
            else -> null
        }
        // The code is dropped when absent. Examples are "HTTP 413 · message", or just the message
        // when there is no code, or "HTTP 403" alone when the message is null.
        return listOfNotNull(code?.let { "HTTP $it" }, e.message).joinToString(" · ")
    }

    /**
     * Moves one change to `failed` and holds the changes that depend on it, in one
     * transaction.
     */
    private suspend fun failPermanently(entity: MutationQueueEntity, message: String) {
        // Both steps commit together, so no reader sees this change failed while its dependents
        // are still pending.
        db.withTransaction {
            db.mutationQueueDao().markFailed(entity.id, message)
            holdDependentsOf(entity, "Waiting for a change that could not be sent. $message")
        }
        Log.w(TAG, "mutation ${entity.mutationId} (${entity.table}/${entity.action}) failed: $message")
    }

    /**
     * Holds the pending changes that depend on a failed `CREATE`, found through its
     * client id and local record id.
     */
    private suspend fun holdDependentsOf(entity: MutationQueueEntity, message: String) {
        // Without a client id, nothing can be found that depends on this change.
        val clientId = entity.clientId ?: return
        // Only a failed CREATE holds dependents. Other actions fail alone.
        if (entity.action != MutationAction.CREATE.wire) return
        val held = db.mutationQueueDao().holdDependents(
            failedId = entity.id,
            localTable = entity.recordLocalId,
            clientId = clientId,
            message = message
        )
        if (held > 0) Log.w(TAG, "held $held mutation(s) behind ${entity.mutationId}")
    }

    companion object {
        private const val TAG = "SyncEngine"
    }
}
