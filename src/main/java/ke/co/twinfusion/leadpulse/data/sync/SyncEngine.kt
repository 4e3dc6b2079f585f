package ke.co.twinfusion.leadpulse.data.sync

import android.util.Log
import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiConfig
import ke.co.twinfusion.leadpulse.data.remote.ApiErrorBody
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens
import ke.co.twinfusion.leadpulse.data.remote.dto.Mutation
import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPushRequest
import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Delta sync: one cycle pulls, recovers stuck records, pushes, and pulls the push's echoes back.
 * The Room ↔ REST bridge.
 */
class SyncEngine(
    private val db: LeadPulseDatabase,
    private val api: ApiClient,
    private val session: SessionTokens,
    private val merger: SyncMerger = SyncMerger(db),
    private val outbox: Outbox = Outbox(db),
    private val updateGate: suspend () -> String? = { null },
    /** Receives the server's verdict: true when this build is too old to sync. */
    private val onServerVerdict: (forceUpdate: Boolean) -> Unit = {},
) {

    // Volatile because cycles run on IO-dispatcher threads, so a write made during one cycle is
    // visible to a later cycle on another thread.
    @Volatile
    private var recoveryFired = false

    // Starts IDLE and is exposed read-only through phase.
    private val _phase = MutableStateFlow(SyncPhase.IDLE)
    val phase: StateFlow<SyncPhase> = _phase.asStateFlow()

    private val gate = Mutex()

    /** Logs each pulled duplicate that is folded into its surviving row. */
    private val identityFolder = IdentityFolder(RoomIdentityRows(db)) { table, duplicate, survivor, uuid ->
        Log.w(TAG, "folding the pulled copy $table/$duplicate into $survivor before stamping $uuid")
    }

    // Switches to Dispatchers.IO, so callers on the main thread are not blocked.
    suspend fun sync(fullResync: Boolean = false): SyncResult = withContext(Dispatchers.IO) {
        // Only one cycle runs at a time. A second caller suspends on the mutex until the current
        // cycle finishes, then runs its own.
        gate.withLock {
            try {
                runCycle(fullResync)
            } catch (e: CancellationException) {
                // A cancelled cycle leaves the phase idle, not failed, before the cancellation goes on.
                _phase.value = SyncPhase.IDLE
                throw e
            }
        }
    }

    /**
     * @param fullResync drop the watermark first and re-pull everything.
     */
    private suspend fun runCycle(fullResync: Boolean = false): SyncResult {
        // An old build must stop here, before it can upload anything. A failing probe counts as
        // "no update required".
        val requiredVersion = runCatching { updateGate() }.getOrNull()
        if (requiredVersion != null) {
            db.syncMetaDao().put(
                "last_error",
                "Update required: the server no longer accepts this version. " +
                    "Install $requiredVersion or newer \u2014 everything on this phone is kept.",
            )
            _phase.value = SyncPhase.FAILED
            return SyncResult(
                success = false,
                error = ApiException.ClientTooOld(requiredVersion),
            )
        }
        // No session means not even a pull can run. Say so as a typed sign-in failure instead of
        // discovering it as an anonymous network error on the first request.
        if (session.accessTokenBlocking() == null) {
            recordSignInRequired()
            _phase.value = SyncPhase.FAILED
            return SyncResult(success = false, error = signInRequiredError())
        }
        val deviceId = session.deviceIdBlocking()

        // Start empty so finish() always has stats, even when a step throws.
        var pullStats = MergeStats()
        var pushStats = PushStats()
        // Must run before the first pull so that pull starts without a watermark.
        if (fullResync) forgetWatermark()

        // Pull before push. A failed pull does NOT stop the push; the pull error is still
        // returned with the result.
        var pullError: Throwable? = null
        try {
            _phase.value = SyncPhase.PULLING
            pullStats = pull(deviceId)
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops. Caught as an ordinary Exception,
            // it would be recorded as a pull error and the cycle would carry on to push.
            throw e
        } catch (e: Exception) {
            pullError = e
            Log.w("SyncEngine", "pull failed, pushing anyway: ${e.message}")
        }

        // Repair records that stay stuck after the pull. A failure here is reported like a pull
        // failure, unless the pull itself already failed.
        try {
            // Runs even when the pull failed, adding its counts to whatever the pull produced.
            pullStats = pullStats + recoverIfStuck(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the first error, so a pull failure is not replaced by a later recovery failure.
            pullError = pullError ?: e
            Log.w("SyncEngine", "stuck-device recovery failed: ${e.message}")
        }

        // Do not spend the outbox while the server refuses every request.
        if (refusesEveryRequest(pullError)) {
            // No push is attempted, so pushStats stays empty and no push error is reported.
            return finish(pullStats, pushStats, pullError, null)
        }

        // Push EVEN IF the pull errored; a rejected push reports its own error.
        var pushError: Throwable? = null
        try {
            _phase.value = SyncPhase.PUSHING
            pushStats = push(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            pushError = e
            Log.w("SyncEngine", "push failed: ${e.message}")
        }

        // Pull back what the push just sent so local rows and watermark move in the same cycle.
        if (pushStats.sent > 0 && pullError == null) {
            try {
                _phase.value = SyncPhase.PULLING
                pullStats = pullStats + pull(deviceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                pullError = e
                Log.w("SyncEngine", "trailing pull failed: ${e.message}")
            }
        }

        // Both errors are passed separately, so a pull failure does not hide a push failure.
        return finish(pullStats, pushStats, pullError, pushError)
    }


    /** Records the outcome of a sync cycle, publishes the resulting phase and builds the result. */
    private suspend fun finish(
        mergeStats: MergeStats,
        pushStats: PushStats,
        pullError: Throwable?,
        pushError: Throwable?,
    ): SyncResult {
        // When both halves fail, the upload error is the one reported, returned and used to pick
        // the phase.
        val transportError = pushError ?: pullError
        // This is true when either half was refused as too old, even if the other half succeeded.
        val clientTooOld = pullError is ApiException.ClientTooOld || pushError is ApiException.ClientTooOld
        // The verdict is reported after a clean cycle or when the build is too old;
        // a failing callback must not break the cycle.
        if (clientTooOld || transportError == null) {
            // The callback gets false only after a fully clean cycle and true whenever the build
            // is too old. A mixed failure without ClientTooOld reports nothing.
            runCatching { onServerVerdict(clientTooOld) }
        }
        if (transportError == null) {
            // This is stored as epoch milliseconds in text form.
            db.syncMetaDao().put(KEY_LAST_SUCCESS, System.currentTimeMillis().toString())
            // Clear the error left behind by an earlier cycle.
            db.syncMetaDao().put(KEY_LAST_ERROR, null)
        } else {
            db.syncMetaDao().put(
                KEY_LAST_ERROR,
                describeFailure(pullError = pullError, pushError = pushError, stats = pushStats),
            )
        }
        // Either side refusing the session demands a new sign-in. Otherwise the
        // flag is cleared when at least one side got through.
        if (pullError is ApiException.Unauthorized || pushError is ApiException.Unauthorized) {
            // This runs after the last-error write above, so the sign-in message replaces the
            // failure description as the recorded error.
            recordSignInRequired()
        } else if (pullError == null || pushError == null) {
            db.syncMetaDao().put(KEY_AUTH_REQUIRED, null)
        }
        val reconciliation = mergeStats.reconciliation
        // Reconciliation is published whether or not the cycle failed.
        publishReconciliation(reconciliation)
        _phase.value = when {
            transportError == null -> SyncPhase.IDLE
            // Because the upload error wins, a Network push error gives OFFLINE even if the pull
            // was refused.
            transportError is ApiException.Network -> SyncPhase.OFFLINE
            else -> SyncPhase.FAILED
        }
        if (transportError != null) {
            Log.w(TAG, "sync cycle finished with an error: ${transportError.message}")
        }
        return SyncResult(
            success = transportError == null,
            merge = mergeStats,
            push = pushStats,
            error = transportError,
            pullError = pullError,
        )
    }

    /**
     * The error message recorded after a failed cycle.
     *
     * It names whichever half failed. When only the download failed but changes
     * were uploaded, it says how many were still sent.
     *
     * Returns an empty string when neither side failed.
     */
    private fun describeFailure(
        pullError: Throwable?,
        pushError: Throwable?,
        stats: PushStats,
    ): String {
        // When the exception has no message, its class name stands in.
        val pullPart = pullError?.let { "Download failed: ${it.message ?: it::class.simpleName}" }
        val pushPart = pushError?.let { "Upload failed: ${it.message ?: it::class.simpleName}" }
        return when {
            pullPart != null && pushPart != null -> "$pullPart. $pushPart"
            // For example, if a pull fails with "timeout" and 3 changes were applied, the message
            // is "Download failed: timeout. Your 3 change(s) were still sent."
            pullPart != null && stats.applied > 0 ->
                "$pullPart. Your ${stats.applied} change(s) were still sent."
            pullPart != null -> pullPart
            pushPart != null -> pushPart
            else -> ""
        }
    }

    /** True when the pull error means the server refuses every request: a lapsed session or a too-old build. */
    private fun refusesEveryRequest(pullError: Throwable?): Boolean =
        pullError is ApiException.Unauthorized || pullError is ApiException.ClientTooOld

    /** Flags that the user must sign in again and records the sign-in message as the last error. */
    suspend fun recordSignInRequired() {
        db.syncMetaDao().put(KEY_AUTH_REQUIRED, "1")
        db.syncMetaDao().put(KEY_LAST_ERROR, SIGN_IN_REQUIRED_MESSAGE)
    }

    /**
     * Clears the sign-in flag. The last error is cleared too, but only when it is
     * the sign-in message, so an unrelated error stays recorded.
     */
    suspend fun clearSignInRequired() {
        db.syncMetaDao().put(KEY_AUTH_REQUIRED, null)
        // This is an exact string match, so any other recorded error is left in place.
        if (db.syncMetaDao().get(KEY_LAST_ERROR) == SIGN_IN_REQUIRED_MESSAGE) {
            db.syncMetaDao().put(KEY_LAST_ERROR, null)
        }
    }

    /** A locally built Unauthorized error carrying the sign-in message. */
    private fun signInRequiredError(): ApiException.Unauthorized = ApiException.Unauthorized(
        // Shaped like the server's own 401 body.
        ApiErrorBody(code = "unauthenticated", message = SIGN_IN_REQUIRED_MESSAGE),
    )

    /** Forgets the pull watermark and cursor. */
    private suspend fun forgetWatermark() {
        // All three keys are dropped together so that no cursor outlives its watermark.
        db.syncMetaDao().delete(KEY_LAST_SYNC_AT)
        db.syncMetaDao().delete(KEY_PULL_CURSOR)
        db.syncMetaDao().delete(KEY_PULL_SHORT)
    }

    /**
     * Records what the pull could not land: the missing record count, the
     * per-table shortfalls and the first note. A complete pull clears all three.
     */
    private suspend fun publishReconciliation(reconciliation: PageReconciliation) {
        if (reconciliation.isComplete) {
            db.syncMetaDao().put(KEY_UNREADABLE_RECORDS, null)
            db.syncMetaDao().put(KEY_UNREADABLE_TABLES, null)
            db.syncMetaDao().put(KEY_UNREADABLE_DETAIL, null)
            return
        }
        db.syncMetaDao().put(KEY_UNREADABLE_RECORDS, reconciliation.missingRecords.toString())
        // This is stored as "table:missing" pairs joined by commas, for example "leads:2,notes:1".
        db.syncMetaDao().put(
            KEY_UNREADABLE_TABLES,
            reconciliation.shortfalls.joinToString(",") { "${it.table}:${it.missing}" },
        )
        // Only the first note is kept.
        db.syncMetaDao().put(KEY_UNREADABLE_DETAIL, reconciliation.notes.firstOrNull())
        Log.w(TAG, "pull kept the sync marker back: ${reconciliation.shortfalls}")
    }


    // Pulls remote changes page by page and merges them into local storage.

    /**
     * Diagnose a stuck device and, if warranted, fix it with a one-shot full re-seed.
     *
     * The [StuckDeviceRecovery] *decision* is pure; this is the thin glue that
     * gathers its inputs from Room and the API. Double-gated so it costs little once
     * a device is healthy: it probes the API only when the cheap local signals
     * already look empty, and re-seeds only when [StuckDeviceRecovery.shouldRecover]
     * agrees.
     *
     * A failed probe logs a warning and counts as zero remote forms.
     *
     * @return stats from the recovery re-seed, or empty [MergeStats] if no recovery
     *   ran (the device was healthy, the probe could not confirm a problem, or it
     *   already ran once).
     */
    private suspend fun recoverIfStuck(deviceId: String): MergeStats {
        val watermark = db.syncMetaDao().lastSyncAt()
        val localActive = db.formDao().countActive()

        if (!StuckDeviceRecovery.isWorthProbing(localActive, watermark, recoveryFired)) {
            return MergeStats()
        }

        // Probe the API's real count. Best-effort: on any failure take the safe side
        // (treat as 0) so a transient error can never trigger a re-seed.
        val remoteForms = try {
            api.listForms().size
        } catch (e: Throwable) {
            Log.w("SyncEngine", "stuck-device probe could not reach GET /forms: ${e.message}")
            0
        }

        val probe = StuckDeviceRecovery.Probe(
            localForms = localActive,
            serverForms = remoteForms,
            watermark = watermark,
            alreadyRecoveredThisSession = recoveryFired,
        )
        if (!StuckDeviceRecovery.shouldRecover(probe)) return MergeStats()

        // Mark before running so a mid-recovery crash can never loop forever.
        recoveryFired = true
        StuckDeviceRecovery.log(probe)
        // Must run before pull, which reads lastSyncAt as its since value; clearing it first makes
        // the re-seed request everything rather than only changes after the stale watermark.
        forgetWatermark()
        // pull sets a phase only after its first page arrives, so PULLING is set here to cover
        // that first request.
        _phase.value = SyncPhase.PULLING
        return pull(deviceId)
    }

    /** Pull until the server has no more pages, stopping after 200 pages. */
    suspend fun pull(deviceId: String): MergeStats {
        var total = MergeStats()
        // Starts from a stored cursor when one exists; null requests the first page.
        var cursor: String? = db.syncMetaDao().get("pull_cursor")
        // Read once, so every page in this run is requested with the same since value and only the
        // cursor moves between pages.
        val since = db.syncMetaDao().lastSyncAt()

        var pages = 0
        while (true) {
            val response = api.withRetry {
                api.syncPull(deviceId, lastSyncAt = since, limit = ApiConfig.PULL_PAGE_LIMIT, cursor = cursor)
            }
            _phase.value = SyncPhase.MERGING
            // Tell the merger whether this is the last page.
            total += merger.merge(response, !response.hasMore)
            _phase.value = SyncPhase.PULLING

            // A missing next cursor also ends the loop even when hasMore is true, since there is
            // no position to continue from.
            if (!response.hasMore || response.nextCursor == null) break
            cursor = response.nextCursor

            pages++
            if (pages >= MAX_PULL_PAGES) {
                Log.w("SyncEngine", "pull stopped after 200 pages; cursor kept for next run")
                break
            }
        }
        return total
    }

    /**
     * PUSH: drain the outbox in batches. Stops when the queue has nothing sendable,
     * when a pass makes no progress, or after 100 passes. Returns the summed stats.
     */
    suspend fun push(deviceId: String): PushStats {
        var stats = PushStats()
        // Ids still queued after being sent during this sync. Later batches skip
        // them, and are fetched that many rows larger to make up for them.
        val excluded = mutableSetOf<Long>()
        for (pass in 1..MAX_PUSH_BATCHES) { // hard cap on the number of passes
            val batch = db.mutationQueueDao()
                .nextBatch(PUSH_WINDOW + excluded.size)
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
                stats += PushStats(failed = 1)
                continue
            }

            db.mutationQueueDao().setState(slice.map { it.id }, MutationStatus.IN_FLIGHT)

            val sliceStats = sendSlice(deviceId, slice)
            stats += sliceStats
            // Without this, the next pass would read the same still-queued rows again and resend
            // them.
            excluded += db.mutationQueueDao().stillQueued(slice.map { it.id })
            // No progress this pass at all — stop, the rest stays queued.
            if (sliceStats.progressed == 0) break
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
            sizes = sizes,
            overheadBytes = envelopeBytes,
            maxBytes = ApiConfig.PUSH_MAX_BYTES - PushBatching.BYTE_HEADROOM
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
            api.withRetry { api.syncPush(SyncPushRequest(deviceId, Converters.nowIso(), mutations)) }
        } catch (e: ApiException) {
            when (PushBatching.classify(e)) {
                PushBatching.Refusal.RETRY_LATER, PushBatching.Refusal.STOP -> {
                    // Retryable: mark the whole slice retrying and let the caller back off.
                    db.mutationQueueDao().markRetrying(slice.map { it.id }, e.message.orEmpty())
                    throw e
                }
                PushBatching.Refusal.BISECT -> {
                    if (slice.size == 1) {
                        // Cannot split further: this is the mutation the server refused.
                        val only = slice.single()
                        val reason = "The server refused this change: ${describe(e)}"
                        failPermanently(only, reason)
                        return PushStats(failed = 1, progressed = 1)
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
            sent = slice.size,
            applied = response.applied,
            conflicts = response.conflicts,
            rejected = response.rejected,
            progressed = applied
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
            id = entity.id,
            localId = entity.recordLocalId,
            clientId = clientId,
            error = message
        )
        if (held > 0) Log.w(TAG, "held $held mutation(s) behind ${entity.mutationId}")
    }


    // Applies a server's per-mutation answers to the local queue, one transaction per mutation, so
    // one bad answer can't roll back the others.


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
                    // A null result means the server gave no report on this change, so it is
                    // refused, not applied.
                    if (authoritative != null) applyOne(entity, authoritative, idMappings, afterCommit)
                    else refuse(entity, "The server did not report on this change.")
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

    /**
     * Reconcile one result. Returns true when the item was drained (applied,
     * conflict-recorded, or definitively failed) — i.e. it should count as
     * synced — false when it is held for another try.
     */
    suspend fun applyOne(
        queued: MutationQueueEntity,
        result: MutationResult,
        idMappings: Map<String, String>,
        afterCommit: MutableList<suspend () -> Unit>
    ): Boolean = when (ConflictResolver.decide(result)) {
        MutationDisposition.REMOVE -> {
            applyIdentity(queued, result, idMappings)
            // Deferred work goes into afterCommit for the caller to run. Nothing here runs it.
            afterCommit.add { mergeAuthoritativeRecord(queued.table, result) }
            result.activity?.let { activity -> afterCommit.add { storeActivityJson(activity) } }
            db.mutationQueueDao().remove(listOf(queued.id))
            true
        }

        MutationDisposition.REMOVE_WITH_CONFLICT -> {
            // Record the conflict, then apply the item regardless.
            db.syncConflictDao().insertAll(buildConflictRows(queued, result))
            applyIdentity(queued, result, idMappings)
            // Only the record merge is registered here, with no activity commit.
            afterCommit.add { mergeAuthoritativeRecord(queued.table, result) }
            db.mutationQueueDao().remove(listOf(queued.id))
            true
        }

        // Already accepted means no commit callbacks, only identity adoption and removal from the
        // queue.
        MutationDisposition.ALREADY_ACCEPTED -> {
            applyIdentity(queued, result, idMappings)
            db.mutationQueueDao().remove(listOf(queued.id))
            true
        }

        MutationDisposition.REJECT_PERMANENTLY -> {
            // When the result has no error code, kind is recorded as "rejected".
            db.syncConflictDao().insertAll(
                listOf(
                    SyncConflictEntity(
                        mutationId = queued.mutationId,
                        table = queued.table,
                        recordLocalId = queued.recordLocalId,
                        recordUuid = result.uuid ?: queued.recordUuid,
                        kind = result.error?.code ?: "rejected",
                        serverValue = result.error?.message
                    )
                )
            )
            db.mutationQueueDao().remove(listOf(queued.id))
            // Hold everything queued against the record that was just refused.
            holdDependentsOf(queued, "The change this depends on was refused: ${result.error?.message.orEmpty()}")
            true
        }

        MutationDisposition.RETRY -> {
            // Not accepted yet: hold for the next run, within the refusal cap.
            refuse(queued, result.error?.message?.takeIf { it.isNotBlank() } ?: "The server did not accept this change yet.", result.error?.code)
        }
    }

    /**
     * Refuse this item, and stop asking once the refusals for [code] are capped:
     * the item is then failed permanently and true is returned.
     */
    private suspend fun refuse(queued: MutationQueueEntity, message: String, code: String? = null): Boolean {
        // The cap depends on the error code, and attempts counts tries already recorded, not this
        // one.
        if (ConflictResolver.refusalsExhausted(queued.attempts, code)) {
            val cap = ConflictResolver.refusalCap(code)
            // Returning true drains the item even though it was never accepted.
            failPermanently(queued, "Gave up after $cap tries. $message")
            return true
        }
        db.mutationQueueDao().recordAttempt(queued.id, MutationStatus.RETRYING, message)
        // False leaves the item queued, so it is sent again next run.
        return false
    }

    /**
     * Adopt the server's identity for the queued record: fold it into the local
     * rows, point dependent rows at it and rewrite queued payloads that still
     * reference the client id.
     */
    private suspend fun applyIdentity(
        queued: MutationQueueEntity,
        result: MutationResult,
        idMappings: Map<String, String>
    ) {
        val clientId = queued.clientId ?: result.clientId
        // Server uuid wins, and the uuid mapped from the client id is the fallback. With neither
        // there is nothing to adopt, so local rows stay untouched.
        val uuid = result.uuid ?: clientId?.let { idMappings[it] } ?: return
        val recordLocalId = queued.recordLocalId
        identityFolder.foldAndStamp(queued.table, recordLocalId, uuid, result.id, result.reference)
        // Only leads and activities have dependent rows re-pointed. Other tables only get the fold
        // and stamp.
        when (queued.table) {
            "leads" -> {
                db.activityDao().applyLeadIdentity(recordLocalId, uuid, result.id)
                db.followUpDao().applyLeadIdentity(recordLocalId, uuid, result.id)
                db.mediaDao().applyLeadIdentity(recordLocalId, uuid, result.id)
                // The on-device record of the captured submission follows the lead.
                db.submissionDao().applyLeadIdentity(recordLocalId, uuid)
            }
            // Media attached to the activity follows its new identity.
            "activities" -> db.mediaDao().applyActivityIdentity(recordLocalId, uuid, result.id)
        }
        // Queued payloads only reference the record by its client id, so without one there is
        // nothing to rewrite.
        if (clientId == null) return
        // Later queued mutations would otherwise still send the client id instead of the server
        // uuid.
        db.mutationQueueDao().rewriteRefsInPayloads(clientId, uuid)
        db.mutationQueueDao().applyRecordUuid(recordLocalId, uuid)
    }

        // Merge freshest server version into local.
        internal suspend fun mergeAuthoritativeRecord(table: String, result: MutationResult) {
            val record = result.authoritativeRecord ?: return
            runCatching {
                // Other table names are skipped. Decode errors are logged rather than thrown, so
                // one bad record does not abort the merge.
                when (table) {
                    "leads" -> merger.upsertLead(Converters.json.decodeFromJsonElement(Lead.serializer(), record))
                    "activities" -> storeActivityJson(record)
                    "follow_ups" -> merger.upsertFollowUp(Converters.json.decodeFromJsonElement(FollowUp.serializer(), record))
                }
            }.onFailure { Log.w("SyncEngine", "could not merge $table record: ${it.message}") }
        }

        // Decodes an activity record and upserts it; failures are only logged.
        internal suspend fun storeActivityJson(rec: JsonObject) {
            runCatching {
                merger.upsertActivity(Converters.json.decodeFromJsonElement(Activity.serializer(), rec))
            }.onFailure { Log.w("SyncEngine", "could not merge activity: ${it.message}") }
        }

        private fun buildConflictRows(
            queued: MutationQueueEntity,
            result: MutationResult,
        ): List<SyncConflictEntity> {
            // Used when the server gives no conflict type.
            val type = result.conflict ?: "field_conflict"
            // With no per-field conflicts, one record-level row is still written, leaving field
            // and values unset.
            if (result.conflicts.isEmpty()) {
                return listOf(
                    SyncConflictEntity(
                        mutationId = queued.mutationId,
                        table = queued.table,
                        recordLocalId = queued.recordLocalId,
                        recordUuid = result.uuid ?: queued.recordUuid,
                        kind = type,
                        appliedFields = result.appliedFields,
                    ),
                )
            }
            // One row per conflicting field, all sharing the mutation id and record uuid.
            return result.conflicts.map { c ->
                SyncConflictEntity(
                    mutationId = queued.mutationId,
                    table = queued.table,
                    recordLocalId = queued.recordLocalId,
                    recordUuid = result.uuid ?: queued.recordUuid,
                    kind = type,
                    field = c.field,
                    serverValue = c.serverText(),
                    clientValue = c.clientText(),
                    serverUpdatedAt = c.serverUpdatedAt,
                    appliedFields = result.appliedFields,
                )
            }
        }

        // Once a record's mutation queue has fully drained, clear pending flag.
        private suspend fun clearPendingFlags(localIds: List<String>, batch: List<MutationQueueEntity>) {
            // If a record appears more than once in the batch, the last entry's table wins. Ids
            // missing from the batch map to null and keep their pending flag.
            val tableFor = batch.associate { it.recordLocalId to it.table }
            for (id in localIds) {
                // Any mutation still queued for this record keeps it pending, so the flag clears
                // only after the last one is gone.
                if (db.mutationQueueDao().outstandingForRecord(id) > 0) continue
                when (tableFor[id]) {
                    "leads" -> db.leadDao().setPending(id, false)
                    "activities" -> db.activityDao().setPending(id, false)
                    "follow_ups" -> db.followUpDao().setPending(id, false)
                    "submissions" -> db.submissionDao().setPending(id, false)
                }
            }
        }

        // Resolve a temporary id (clientId or local key) to its server uuid by
        // looking through leads, activities and follow-ups in turn. Returns null
        // when none of them has a uuid for it yet.
        private suspend fun resolveTempId(tempId: String): String? {
            // Order matters: the first non-null uuid wins. A row found without a uuid falls
            // through to the next lookup.
            db.leadDao().findByClientId(tempId)?.uuid?.let { return it }
            db.leadDao().findByKey(tempId)?.uuid?.let { return it }
            db.activityDao().findByKey(tempId)?.uuid?.let { return it }
            return db.followUpDao().findByKey(tempId)?.uuid
        }


    companion object {
        private const val TAG = "SyncEngine"
        private const val MAX_PULL_PAGES = 200
        private const val PUSH_WINDOW = 200
        private const val MAX_PUSH_BATCHES = 100

        /** Recorded as the last error while sign-in is required. */
        const val SIGN_IN_REQUIRED_MESSAGE =
            "Sign in again to keep syncing. Nothing on this phone has been lost."

        /** sync_meta keys. */
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val KEY_LAST_SUCCESS = "last_success_at"
        private const val KEY_LAST_ERROR = "last_error"
        private const val KEY_PULL_CURSOR = "pull_cursor"
        private const val KEY_PULL_SHORT = "pull_short"
        private const val KEY_UNREADABLE_RECORDS = "unreadable_records"
        private const val KEY_UNREADABLE_TABLES = "unreadable_tables"
        private const val KEY_UNREADABLE_DETAIL = "unreadable_detail"

        /** Set to "1" while the user must sign in again. */
        private const val KEY_AUTH_REQUIRED = "auth_required"
    }
}
