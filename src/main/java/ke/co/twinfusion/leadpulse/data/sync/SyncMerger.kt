package ke.co.twinfusion.leadpulse.data.sync

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPullResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog
import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.Lead
import kotlinx.serialization.json.JsonPrimitive

/**
 * Merges a [SyncPullResponse] into Room.
 *
 * Leads, activities and follow-ups are matched by UUID, then by `clientId`, so a record
 * that already exists locally under a client-generated id is updated instead of
 * duplicated. Reference data keys on the server id.
 *
 * A page is first stored in one transaction. When that fails, it is stored again record
 * by record, and a record that will not take is noted as skipped instead of failing the
 * page.
 */
class SyncMerger(internal val db: LeadPulseDatabase) {

    /** How wide the transaction is around the records of a page. */
    private enum class Isolation { PAGE, RECORD }

    /**
     * Stores a page. First whole; when the page will not merge whole, again record by
     * record.
     */
    suspend fun merge(page: SyncPullResponse, advanceWatermark: Boolean): MergeStats {
        // Decoded once, before any transaction, so the page-wide attempt and the record-by-record
        // retry both work from the same reconciliation.
        val decoded = PageReconciler.reconcile(page)
        return try {
            db.withTransaction { mergePage(page, advanceWatermark, decoded, Isolation.PAGE) }
        } catch (e: CancellationException) {
            // Cancellation is not a merge failure and must never start a
            // record-by-record re-merge.
            throw e
        } catch (e: Exception) {
            // Fatal errors are rethrown unchanged and never lead to a record-by-record retry.
            if (MergeSkips.isFatal(e)) throw e
            WireLog.warn(
                "sync/pull: a page would not merge whole " +
                    "(${e::class.simpleName}: ${e.message}); storing it record by record " +
                    "so one bad record costs only itself.",
            )
            // Record by record; the markers then get a transaction of their own.
            mergePage(page, advanceWatermark, decoded, Isolation.RECORD)
        }
    }

    private suspend fun mergePage(
        page: SyncPullResponse,
        advanceWatermark: Boolean,
        decoded: PageReconciliation,
        isolation: Isolation,
    ): MergeStats {
        // A fresh counter set for each attempt, so counts from a rolled-back page-wide attempt are
        // thrown away.
        var stats = MergeStats()
        val skips = MergeSkips()

        // A new guard and a new MergeSkips for each attempt, so skips only ever come from the
        // record-by-record pass.
        val store = RecordGuard(isolation, skips)

        // Reference data first.
        mergeForms(page, stats, store)
        mergePipelines(page, stats, store)
        mergeUsers(page, stats, store)
        mergeTerritories(page, stats, store)

        // Work records.
        mergeLeads(page, stats, store)
        // Activities and follow-ups come after leads so resolveLeadLocalId can find leads stored
        // from this same page.
        mergeActivities(page, stats, store)
        mergeFollowUps(page, stats, store)
        mergeNotifications(page, stats, store)

        // Fold the skipped records into the page's reconciliation before the markers are written.
        val reconciliation = PageReconciler.withSkipped(decoded, page, skips.byTable, skips.reasons)
        if (isolation == Isolation.PAGE) {
            writeMarkers(page, advanceWatermark, reconciliation)
        } else {
            // Under RECORD the markers get one transaction of their own, so the cursor and the
            // short marker are written together.
            db.withTransaction { writeMarkers(page, advanceWatermark, reconciliation) }
        }
        // The returned stats carry the reconciliation that includes the skipped records.
        return stats.copy(reconciliation = reconciliation)
    }

    /**
     * The page's resume cursor, short-pull marker and last-sync watermark. Under
     * [Isolation.PAGE] they commit or roll back with the page's records.
     */
    internal suspend fun writeMarkers(
        page: SyncPullResponse,
        advanceWatermark: Boolean,
        reconciliation: PageReconciliation,
    ) {
        val meta = db.syncMetaDao()
        meta.put("pull_cursor", page.nextCursor)
        // Read before this page writes "pull_short", so it reflects a shortfall left by an earlier
        // page of the cycle, not this page's own.
        val horizonExpanded = meta.get("pull_short") != null
        if (!reconciliation.isComplete) {
            // Remember that this pull came up short.
            meta.put("pull_short", "1")
        }
        if (WatermarkPolicy.shouldAdvance(
                advanceWatermark,
                page.timestamp,
                reconciliation,
                horizonExpanded,
            )
        ) {
            meta.setLastSyncAt(page.timestamp)
        }
        // Only the final page of a cycle closes the horizon.
        if (!advanceWatermark) return
        meta.delete("pull_short")
    }

    /**
     * Runs a single record store and remembers it when it will not take. Under
     * [Isolation.PAGE] there is no wrapper at all: the caller's transaction carries
     * the block as it is.
     */
    private inner class RecordGuard(private val isolation: Isolation, private val skips: MergeSkips) {

        /**
         * Returns true when the block ran or committed, and false when the record was noted as
         * skipped.
         */
        suspend operator fun invoke(
            table: String,
            key: String?,
            count: Int = 1,
            store: suspend () -> Unit,
        ): Boolean {
            // Under PAGE an exception goes straight out to merge(), which rolls back the whole
            // page and retries it record by record.
            if (isolation == Isolation.PAGE) {
                store()
                return true
            }
            return try {
                // Each record gets a transaction of its own, so a failed record rolls back only
                // its own writes and is noted as skipped.
                db.withTransaction { store() }
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (MergeSkips.isFatal(e)) throw e
                skips.note(table, key, e, count)
                false
            }
        }
    }

    // --- Reference data ----------------------------------------------------------

    private suspend fun mergeForms(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (form in page.data.forms.upserts()) {
            if (store("forms", form.uuid ?: "${form.id}") { storeForm(form) }) {
                stats.forms++
            }
        }
        if (page.data.forms.deleted.isNotEmpty()) {
            val count = page.data.forms.deleted.size
            // All deletions of a table go through as one unit, so one failure skips the whole list
            // and counts every entry in it.
            if (store("forms", "deleted", count) { softDeleteForms(page.data.forms.deleted) }) {
                stats.deleted += count
            }
        }
    }

    private suspend fun mergePipelines(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (pipeline in page.data.pipelines.upserts()) {
            if (store("pipelines", "${pipeline.id}") { upsertPipeline(pipeline) }) {
                stats.reference++
            }
        }
        for (stage in page.data.stages.upserts()) {
            if (store("stages", "${stage.id}") { upsertStage(stage) }) {
                stats.reference++
            }
        }
        if (page.data.pipelines.deleted.isNotEmpty()) {
            // Entries that are not numbers are dropped. For ["12", " 7 ", "x"], ids is [12, 7],
            // the skip count is 3 and stats.deleted grows by 2.
            val ids = page.data.pipelines.deleted.numericIds()
            if (store("pipelines", "deleted", page.data.pipelines.deleted.size) {
                    softDeletePipelines(ids)
                }
            ) {
                stats.deleted += ids.size
            }
        }
        if (page.data.stages.deleted.isNotEmpty()) {
            val ids = page.data.stages.deleted.numericIds()
            if (store("stages", "deleted", page.data.stages.deleted.size) {
                    softDeleteStages(ids)
                }
            ) {
                stats.deleted += ids.size
            }
        }
    }

    private suspend fun mergeUsers(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (user in page.data.users.upserts()) {
            if (store("users", user.uuid ?: "${user.id}") { upsertUser(user) }) {
                stats.reference++
            }
        }
        if (page.data.users.deleted.isNotEmpty()) {
            if (store("users", "deleted", page.data.users.deleted.size) {
                    softDeleteUsers(page.data.users.deleted)
                }
            ) {
                stats.deleted += page.data.users.deleted.size
            }
        }
    }

    private suspend fun mergeTerritories(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (territory in page.data.territories.upserts()) {
            if (store("territories", "${territory.id}") { upsertTerritory(territory) }) {
                stats.reference++
            }
        }
        if (page.data.territories.deleted.isNotEmpty()) {
            val ids = page.data.territories.deleted.numericIds()
            if (store("territories", "deleted", page.data.territories.deleted.size) {
                    softDeleteTerritories(ids)
                }
            ) {
                stats.deleted += ids.size
            }
        }
    }

    // --- Leads -------------------------------------------------------------------

    private suspend fun mergeLeads(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (lead in page.data.leads.upserts()) {
            // When both uuid and clientId are null, the record is still stored and any skip is
            // noted under a null key.
            val key = lead.uuid ?: lead.clientId
            if (store("leads", key) { upsertLead(lead) }) stats.leads++
        }
        if (page.data.leads.deleted.isNotEmpty()) {
            if (store("leads", "deleted", page.data.leads.deleted.size) {
                    softDeleteLeads(page.data.leads.deleted)
                }
            ) {
                stats.deleted += page.data.leads.deleted.size
            }
        }
    }

    /**
     * Stores one lead, preferring the row we already hold locally. The lookup chain
     * is UUID → client_id → insert, so we never duplicate a lead.
     */
    suspend fun upsertLead(lead: Lead) {
        // The match goes by uuid first, then by clientId, so a row first written under a client id
        // is updated in place.
        val existing = lead.uuid?.let { db.leadDao().findByUuid(it) }
            ?: lead.clientId?.let { db.leadDao().findByClientId(it) }
        val entity = lead.toEntity(existing)
        db.leadDao().upsert(entity)
        // Child rows that point at this lead by its localId get the lead's uuid and
        // serverId written onto them. A null-uuid lead has nothing to backfill yet.
        val uuid = entity.uuid ?: return
        db.activityDao().applyLeadIdentity(entity.localId, uuid, entity.serverId)
        db.followUpDao().applyLeadIdentity(entity.localId, uuid, entity.serverId)
        db.mediaDao().applyLeadIdentity(entity.localId, uuid, entity.serverId)
        // Submissions receive only the uuid, not the serverId.
        db.submissionDao().applyLeadIdentity(entity.localId, uuid)
    }

    // --- Activities --------------------------------------------------------------

    private suspend fun mergeActivities(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (activity in page.data.activities.upserts()) {
            val key = activity.uuid ?: activity.clientId
            if (store("activities", key) { upsertActivity(activity) }) stats.activities++
        }
        if (page.data.activities.deleted.isNotEmpty()) {
            if (store("activities", "deleted", page.data.activities.deleted.size) {
                    softDeleteActivities(page.data.activities.deleted)
                }
            ) {
                stats.deleted += page.data.activities.deleted.size
            }
        }
    }

    /**
     * Stores one activity, preferring the existing local row (matched by uuid,
     * then client_id) so a re-pull doesn't duplicate.
     */
    suspend fun upsertActivity(activity: Activity) {
        // An unresolved lead falls back to the raw leadUuid. With neither a resolved lead nor a
        // leadUuid, the activity is not stored.
        val leadLocalId = resolveLeadLocalId(activity.leadUuid, activity.leadId) ?: activity.leadUuid ?: return
        // findByKey is used for both the uuid and the clientId lookup.
        val existing = activity.uuid?.let { db.activityDao().findByKey(it) }
            ?: activity.clientId?.let { db.activityDao().findByKey(it) }
        db.activityDao().upsert(
            activity.toEntity(leadLocalId, existing)
        )
    }

    // --- Follow-ups --------------------------------------------------------------

    private suspend fun mergeFollowUps(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        for (followUp in page.data.followUps.upserts()) {
            val key = followUp.uuid ?: followUp.clientId
            if (store("follow_ups", key) { upsertFollowUp(followUp) }) stats.followUps++
        }
        if (page.data.followUps.deleted.isNotEmpty()) {
            if (store("follow_ups", "deleted", page.data.followUps.deleted.size) {
                    softDeleteFollowUps(page.data.followUps.deleted)
                }
            ) {
                stats.deleted += page.data.followUps.deleted.size
            }
        }
    }

    /**
     * Stores one follow-up. Child rows fall back to the raw uuid when the
     * lead isn't in our cache yet (vs activities, which skip silently).
     */
    suspend fun upsertFollowUp(followUp: FollowUp) {
        // Unlike activities, a follow-up is stored even when both the resolved id and leadUuid are
        // null.
        val leadLocalId = resolveLeadLocalId(followUp.leadUuid, followUp.leadId) ?: followUp.leadUuid
        val existing = followUp.uuid?.let { db.followUpDao().findByKey(it) }
            ?: followUp.clientId?.let { db.followUpDao().findByKey(it) }
        db.followUpDao().upsert(
            followUp.toEntity(leadLocalId, existing)
        )
    }

    // --- Notifications -----------------------------------------------------------

    private suspend fun mergeNotifications(page: SyncPullResponse, stats: MergeStats, store: RecordGuard) {
        // Created entries come before updated ones. Since both are upserts, a notification listed
        // in both ends up in its updated form.
        for (notification in page.data.notifications.created + page.data.notifications.updated) {
            // The id is null when "id" is missing or is not a JSON primitive.
            val id = (notification["id"] as? JsonPrimitive)?.content
            // The count is taken inside the block, after the upsert, and a page-wide rollback
            // discards it together with the rest of stats.
            store("notifications", id) { mergeNotification(notification, stats) }
        }
    }

    // --- Helpers -----------------------------------------------------------------

    /**
     * Resolves a lead's uuid, then its server id, to the Room lead.localId;
     * null when neither matches a stored lead.
     */
    private suspend fun resolveLeadLocalId(leadUuid: String?, leadServerId: Long?): String? {
        // The uuid is tried before the server id, and the first match wins.
        if (leadUuid != null) {
            db.leadDao().localIdForUuid(leadUuid)?.let { return it }
        }
        if (leadServerId != null) {
            db.leadDao().findByServerId(leadServerId)?.let { return it.localId }
        }
        return null
    }

    /**
     * For example, " 42" becomes 42, while "abc" and "" are dropped.
     */
    private fun List<String>.numericIds(): List<Long> = mapNotNull { it.trim().toLongOrNull() }
}
