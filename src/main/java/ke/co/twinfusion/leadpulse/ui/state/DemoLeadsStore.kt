/*
 * Serves lead, timeline, follow-up, media and summary views as flows derived from the shared
 * DemoData holders, and applies edits by assigning new lists or maps to those holders so every
 * derived flow re-emits. Reads only map or combine the holders. Each mutation updates the affected
 * rows, sets pendingSync on them and finishes in enqueue, which appends an outbox row and then
 * asks DemoData to recompute its counters. The current user is fetched through currentUserId on
 * each emission rather than captured once, so a change of user shows up the next time the
 * underlying holder emits.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * In-memory, fully-reactive [LeadsStore] backed by [DemoData]. Every mutation
 * marks rows as pending sync and queues an outbox entry.
 */
class DemoLeadsStore(
    private val data: DemoData,
    private val currentUserId: () -> Long?,
) : LeadsStore {

    /**
     * The whole list is re-filtered and re-sorted on every emission of leads, using the user id
     * current at that moment.
     */
    override fun observeLeads(filter: LeadFilter): Flow<List<LeadRow>> =
        data.leads.map { all -> applyFilter(all, filter, currentUserId()) }

    /**
     * Emits null when no lead has this key. The stored detail's row is replaced by the live list
     * row, so list-side edits such as a stage change appear in the detail even when the detail
     * entry is older. A lead with no detail entry gets a bare LeadDetailUi.
     */
    override fun observeLead(leadKey: String): Flow<LeadDetailUi?> =
        combine(data.leads, data.details) { leads, details ->
            val row = leads.find { it.key == leadKey } ?: return@combine null
            details[leadKey]?.copy(row = row) ?: LeadDetailUi(row = row)
        }

    /**
     * Newest first; entries with no occurredAtMillis are treated as 0 and so sink to the end.
     */
    override fun observeTimeline(leadKey: String): Flow<List<TimelineEntry>> =
        data.timeline.map { it[leadKey].orEmpty().sortedByDescending { t -> t.occurredAtMillis ?: 0L } }

    override fun observeFollowUps(leadKey: String): Flow<List<FollowUpRow>> =
        data.followUps.map { it.filter { f -> f.leadKey == leadKey } }

    override fun observeMedia(leadKey: String): Flow<List<MediaRow>> =
        data.media.map { it.filter { m -> m.leadKey == leadKey } }

    override fun observeStages(): Flow<List<StageOption>> = data.stages
    override fun observeAssignees(): Flow<List<UserOption>> = data.assignees
    /**
     * Tags are pooled from all leads regardless of user, de-duplicated and sorted in plain String
     * order, which is case-sensitive.
     */
    override fun observeTags(): Flow<List<String>> =
        data.leads.map { it.flatMap { l -> l.tags }.distinct().sorted() }
    override fun observeSources(): Flow<List<String>> =
        data.leads.map { it.mapNotNull { l -> l.source }.distinct().sorted() }

    /**
     * Lead-based figures count only the current user's leads, while the three follow-up figures
     * count every follow-up in the list. A null createdAtMillis or updatedAtMillis is read as 0,
     * so such a lead never counts as this week or this month. Currency comes from the first lead
     * and falls back to "KES" when there are none.
     */
    override fun observeHomeSummary(): Flow<HomeSummary> =
        combine(data.leads, data.followUps) { leads, followUps ->
            val now = System.currentTimeMillis()
            val weekAgo = now - TimeUnit.DAYS.toMillis(7)
            val monthAgo = now - TimeUnit.DAYS.toMillis(30)
            // A null user id means no user filter, so every lead counts.
            val mine = leads.filter { currentUserId() == null || it.assigneeId == currentUserId() }
            HomeSummary(
                totalLeads = mine.size,
                leadsThisWeek = mine.count { (it.createdAtMillis ?: 0L) >= weekAgo },
                capturedByFormAgent = mine.count { (it.createdAtMillis ?: 0L) >= weekAgo && it.source == "form_agent" },
                activitiesThisWeek = mine.sumOf { it.activitiesCount },
                followUpsDueToday = followUps.count { !it.isDone && isToday(it.dueAtMillis) },
                followUpsOverdue = followUps.count { it.isOverdue },
                upcomingFollowUps = followUps.count { !it.isDone && (it.dueAtMillis ?: 0L) > endOfToday() },
                dealsWonThisMonth = mine.count { it.stageKey == "won" && (it.updatedAtMillis ?: 0L) >= monthAgo },
                pipelineValue = mine.filter { it.stageKey != "lost" }.sumOf { it.value ?: 0.0 },
                currency = mine.firstOrNull()?.currency ?: "KES",
            )
        }

    /**
     * take returns everything when limit exceeds the list size and throws for a negative limit.
     */
    override fun observeMyLeads(limit: Int): Flow<List<LeadRow>> =
        data.leads.map { all ->
            all.filter { currentUserId() == null || it.assigneeId == currentUserId() }
                .sortedByDescending { it.updatedAtMillis ?: 0L }
                .take(limit)
        }

    // --- Mutations ------------------------------------------------------

    override suspend fun logActivity(leadKey: String, draft: ActivityDraft) {
        // The title falls back to the type with its first letter capitalised, for example "call"
        // becomes "Call".
        val entry = TimelineEntry(
            id = "t-" + UUID.randomUUID().toString().take(8),
            kind = "activity",
            type = draft.type,
            title = draft.subject ?: draft.type.replaceFirstChar { it.uppercase() },
            body = draft.body,
            outcome = draft.outcome,
            direction = draft.direction,
            durationMinutes = draft.durationMinutes,
            occurredAtMillis = draft.occurredAtMillis,
            geo = draft.geo,
            pendingSync = true,
        )
        // The map is copied before the new entry is prepended, so a new value is assigned and
        // observers re-emit. observeTimeline re-sorts by time anyway.
        data.timeline.value = data.timeline.value.toMutableMap().also { map ->
            map[leadKey] = listOf(entry) + map[leadKey].orEmpty()
        }
        // Bump denormalized counters + last-activity on the parent lead.
        data.leads.value = data.leads.value.map { row ->
            if (row.key == leadKey) row.copy(
                lastActivityAtMillis = draft.occurredAtMillis,
                updatedAtMillis = draft.occurredAtMillis,
                activitiesCount = row.activitiesCount + 1,
                pendingSync = true,
            ) else row
        }
        // The outbox row carries the lead key and the activity title as its label.
        enqueue("activities", MutationAction.CREATE, leadKey, entry.title)
    }

    override suspend fun changeStage(leadKey: String, stageId: Long, lostReason: String?, geo: GeoPoint?) {
        // An unknown stageId leaves stage null. The lead still takes the new stageId, but its
        // stage name, key and colour become null, and the titles below fall back to the numeric
        // id.
        val stage = data.stages.value.firstOrNull { it.id == stageId }
        data.leads.value = data.leads.value.map { row ->
            if (row.key == leadKey) row.copy(
                stageId = stageId,
                stageName = stage?.name,
                stageKey = stage?.key,
                stageColorHex = stage?.colorHex,
                updatedAtMillis = System.currentTimeMillis(),
                pendingSync = true,
            ) else row
        }
        // The name is read after the update; a missing lead yields an empty name.
        val leadName = data.leads.value.find { it.key == leadKey }?.displayName.orEmpty()
        data.timeline.value = data.timeline.value.toMutableMap().also { map ->
            map[leadKey] = listOf(
                TimelineEntry(
                    id = "t-" + UUID.randomUUID().toString().take(8),
                    kind = "history",
                    type = "stage_change",
                    title = "Stage changed to ${stage?.name ?: stageId}",
                    body = lostReason,
                    geo = geo,
                    occurredAtMillis = System.currentTimeMillis(),
                    pendingSync = true,
                )
            ) + map[leadKey].orEmpty()
        }
        // The label reads, for example, "Jane → Won".
        enqueue("leads", MutationAction.UPDATE, leadKey, "$leadName → ${stage?.name ?: stageId}")
    }

    override suspend fun scheduleFollowUp(leadKey: String, draft: FollowUpDraft) {
        // A missing lead still gets the follow-up, just with a null name and phone.
        val lead = data.leads.value.find { it.key == leadKey }
        val fu = FollowUpRow(
            key = "temp_f_" + UUID.randomUUID().toString().take(8),
            title = draft.title,
            type = draft.type,
            priority = draft.priority,
            dueAtMillis = draft.dueAtMillis,
            durationMinutes = draft.durationMinutes,
            notes = draft.notes,
            leadKey = leadKey,
            leadName = lead?.displayName,
            leadPhone = lead?.phone,
            pendingSync = true,
            createdGeo = draft.geo,
        )
        // The parent lead's next follow-up becomes the earliest due date among its open follow-ups.
        data.followUps.value = data.followUps.value + fu
        // Recomputed over all open follow-ups of this lead, including the one just added. For
        // example, open ones due at 5 and 9 plus a new one at 7 leave the next follow-up at 5.
        val nextDue = data.followUps.value
            .filter { it.leadKey == leadKey && !it.isDone }
            .mapNotNull { it.dueAtMillis }
            .minOrNull()
        // Reflect the new next-follow-up on the parent lead.
        data.leads.value = data.leads.value.map { row ->
            if (row.key == leadKey) row.copy(nextFollowUpAtMillis = nextDue ?: draft.dueAtMillis) else row
        }
        // Unlike activities, this outbox row is keyed by the follow-up's temporary key, not the
        // lead key.
        enqueue("follow_ups", MutationAction.CREATE, fu.key, draft.title)
    }

    /**
     * Every mutation ends here. The counters are recomputed after the append so they include the
     * new pending row.
     */
    private fun enqueue(table: String, action: MutationAction, key: String, label: String) {
        data.outbox.value = data.outbox.value + OutboxRow(
            id = "m-" + UUID.randomUUID().toString().take(10),
            entityTable = table,
            action = action,
            status = MutationStatus.PENDING,
            offlineId = key,
            label = label,
            createdAtMillis = System.currentTimeMillis(),
        )
        data.recomputeCounters()
    }

    companion object {
        fun applyFilter(
            all: List<LeadRow>,
            filter: LeadFilter,
            userId: Long?,
        ): List<LeadRow> {
            // The query is trimmed and lowercased; an empty query passes every lead. Phone numbers
            // are matched without lowercasing.
            val q = filter.query.trim().lowercase()
            // Filters are chained on a lazy sequence. An empty set or false flag leaves that
            // dimension unconstrained, and the active ones are ANDed together.
            val filtered = all.asSequence()
                .filter {
                    q.isEmpty() || it.name.lowercase().contains(q) ||
                        it.company?.lowercase()?.contains(q) == true ||
                        it.phone?.contains(q) == true ||
                        it.email?.lowercase()?.contains(q) == true ||
                        it.tags.any { tag -> tag.lowercase().contains(q) }
                }
                .filter { filter.stageIds.isEmpty() || it.stageId in filter.stageIds }
                .filter { filter.statuses.isEmpty() || it.status in filter.statuses }
                .filter { filter.sources.isEmpty() || it.source in filter.sources }
                .filter { filter.tags.isEmpty() || it.tags.any(filter.tags::contains) }
                .filter { filter.assigneeIds.isEmpty() || it.assigneeId in filter.assigneeIds }
                .filter { !filter.onlyMine || userId == null || it.assigneeId == userId }
                .filter { !filter.onlyWithGps || it.hasGps }
                .filter { !filter.onlyOverdue || it.isOverdue }
                .filter { !filter.onlyPendingSync || it.pendingSync }
                .toList()

            // Null timestamps and values count as 0 and land last in the descending sorts. With no
            // follow-up date a lead is given Long.MAX_VALUE and so sorts after all dated ones. The
            // sorts are stable, so ties keep their filtered order.
            return when (filter.sort) {
                LeadSort.RECENT -> filtered.sortedByDescending { it.updatedAtMillis ?: 0L }
                LeadSort.CREATED -> filtered.sortedByDescending { it.createdAtMillis ?: 0L }
                LeadSort.NAME -> filtered.sortedBy { it.displayName.lowercase() }
                LeadSort.VALUE -> filtered.sortedByDescending { it.value ?: 0.0 }
                LeadSort.FOLLOW_UP -> filtered.sortedBy { it.nextFollowUpAtMillis ?: Long.MAX_VALUE }
            }
        }

        /**
         * Set to 23:59:59 in the default time zone; the millisecond field keeps its value from the
         * current time.
         */
        private fun endOfToday(): Long = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }.timeInMillis

        /**
         * Compares calendar year and day-of-year in the default time zone; a null time is never
         * today.
         */
        private fun isToday(millis: Long?): Boolean {
            if (millis == null) return false
            val now = Calendar.getInstance(); val other = Calendar.getInstance().apply { timeInMillis = millis }
            return now.get(Calendar.YEAR) == other.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
        }
    }
}
