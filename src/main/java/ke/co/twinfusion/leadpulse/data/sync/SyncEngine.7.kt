package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

/**
 * Applies a server's per-mutation answers to the local queue, one transaction per mutation, so one
 * bad answer can't roll back the others.
 */
class SyncEngine(private val db: LeadPulseDatabase) {

    companion object {
        private const val TAG = "SyncEngine"
    }

    private suspend fun applyResults(
        batch: List<MutationQueueEntity>,
        results: List<MutationResult>,
        idMappings: Map<String, String>
    ): Int {
        var applied = 0

        // Server results grouped by mutationId; the map must not collapse duplicate
        // answers before the resolver sees them.
        val resultsById = results.groupBy { it.mutationId }

        for (entity in batch) {
            // A mutation the server didn't mention gets an empty list here rather than null.
            val entityResults = resultsById[entity.mutationId].orEmpty()
            val authoritative = ConflictResolver.authoritativeResult(entityResults)

            // Follow-ups are collected inside the transaction but run only after it commits. If
            // the transaction throws, runAfterCommit is skipped, so no follow-up from a
            // rolled-back mutation is written.
            val afterCommit = mutableListOf<suspend () -> Unit>()
            try {
                val mutationApplied = db.withTransaction {
                    when {
                        authoritative == null -> {
                            // The server answered the request but not for this mutation.
                            // Leaving it queued is the only lossless option.
                            db.mutationQueueDao().recordAttempt(
                                entity.id,
                                MutationStatus.RETRYING,
                                "server gave no result for this mutation",
                                nextRetryAt = batchClock()
                            )
                            false
                        }

                        authoritative.duplicate ||
                            authoritative.status == MutationResultStatus.APPLIED ||
                            authoritative.status == MutationResultStatus.CONFLICT -> {
                            // applied / duplicate: already on the server. conflict: the
                            // server's copy now lands so every device agrees on the
                            // resolution.
                            db.outboxDao().deleteByMutationId(entity.mutationId)
                            db.mutationQueueDao().markSynced(
                                entity.id,
                                idMappings[entity.recordClientId],
                                batchClock()
                            )
                            // The dependent follow-up rewrites run AFTER the mark commits
                            // (below) so they reach the same ids the server used.
                            afterCommit += followUpsAfterApply(entity, idMappings)
                            true
                        }

                        authoritative.status == MutationResultStatus.REJECTED -> {
                            // Rejection is terminal, so it counts toward the returned progress
                            // like a successful sync.
                            failPermanently(entity, authoritative.rejectReason)
                            true
                        }

                        else -> {
                            // Unknown status: keep the mutation (and its optimistic local
                            // record) untouched.
                            db.mutationQueueDao().recordAttempt(
                                entity.id,
                                MutationStatus.RETRYING,
                                "server returned an unsupported status",
                                nextRetryAt = batchClock()
                            )
                            false
                        }
                    }
                }
                // Only terminal outcomes are counted; a mutation left RETRYING adds nothing.
                if (mutationApplied) applied++
                // The mutation committed; its dependent follow-ups are now safe to write.
                runAfterCommit(entity, afterCommit)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled flush stops instead of being recorded as a failed
                // attempt.
                throw e
            } catch (e: Exception) {
                // The per-mutation transaction rolled back. Once the attempts are used up the
                // mutation fails permanently, so a corrupt answer can't retry forever.
                Log.w(
                    TAG,
                    "could not apply the answer for ${entity.mutationId} " +
                        "(${entity.table}); it stays queued",
                    e
                )
                val msg = "Could not store the server's answer: ${e.message}"
                // If recording the failure also throws, the row stays as it was and the loop moves
                // on to the next mutation.
                val settled = runCatching {
                    if (ConflictResolver.refusalsExhausted(entity.attempts)) {
                        failPermanently(entity, msg)
                        true
                    } else {
                        db.mutationQueueDao()
                            .recordAttempt(entity.id, MutationStatus.RETRYING, msg)
                        false
                    }
                }.getOrDefault(false)
                if (settled) applied++ // forward progress: a terminal decision
            }
        }

        runCatching {
            // distinct collapses repeats, so three mutations on one record clear that record's
            // flag once.
            clearPendingFlags(batch.map { it.recordLocalId }.distinct(), batch)
        }.exceptionOrNull()?.let { e ->
            // Non-critical: a stale 'pending' badge until the next flush.
            Log.w(TAG, "could not clear pending flags: ${e.message}")
        }
        // The count of mutations that reached a terminal state, whether synced or permanently
        // failed.
        return applied
    }

    /**
     * Runs one mutation's post-commit follow-up steps, each in its own transaction so a failure in
     * one can't abort the rest. These run only after the mutation's own status update has committed.
     */
    private suspend fun runAfterCommit(
        queued: MutationQueueEntity,
        steps: List<suspend () -> Unit>
    ) {
        for (step in steps) {
            try {
                // Each step commits or rolls back alone; a failed step is logged and the remaining
                // steps still run.
                db.withTransaction { step() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "could not store the server's copy for ${queued.mutationId}: ${e.message}"
                )
            }
        }
    }
}
