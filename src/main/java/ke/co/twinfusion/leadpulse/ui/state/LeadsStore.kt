/*
 * Defines how the UI reads and changes lead data. The observe methods return Flows that callers
 * collect for lists, single leads, options and summaries. The suspend methods act on a lead by its
 * key.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.flow.Flow

interface LeadsStore {
    fun observeLeads(filter: LeadFilter): Flow<List<LeadRow>>
    /**
     * Unless a caller passes another limit, this asks for 8 leads.
     */
    fun observeMyLeads(limit: Int = 8): Flow<List<LeadRow>>
    fun observeLead(leadKey: String): Flow<LeadDetailUi?>
    fun observeStages(): Flow<List<StageOption>>
    fun observeAssignees(): Flow<List<UserOption>>
    fun observeSources(): Flow<List<String>>
    fun observeTags(): Flow<List<String>>
    fun observeTimeline(leadKey: String): Flow<List<TimelineEntry>>
    fun observeFollowUps(leadKey: String): Flow<List<FollowUpRow>>
    fun observeMedia(leadKey: String): Flow<List<MediaRow>>
    fun observeHomeSummary(): Flow<HomeSummary>

    /**
     * The lost reason and geo point are optional and default to null.
     */
    suspend fun changeStage(leadKey: String, stageId: Long, lostReason: String? = null, geo: GeoPoint? = null)
    suspend fun logActivity(leadKey: String, draft: ActivityDraft)
    suspend fun scheduleFollowUp(leadKey: String, draft: FollowUpDraft)
}
