/*
 * Builds the My Leads rows from lists already loaded: stages and users are indexed by id once,
 * leads are kept if assigned to the current user (or all of them when no user id is given), the
 * count is capped, then each kept lead becomes a row.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

/** Top [limit] leads for the My Leads screen, assignee filter optional. */
internal class ObserveMyLeads(private val limit: Int) {
    suspend operator fun invoke(
        entities: List<LeadEntity>,
        stages: List<PipelineStageEntity>,
        users: List<UserEntity>,
        currentUserId: Long?,
    ): List<LeadRow> {
        // associateBy keeps the last entity for a duplicate id.
        val stagesById = stages.associateBy { it.id }
        val usersById = users.associateBy { it.id }
        // The filter runs before take, so the limit counts only matching leads: a limit of 20 with
        // 3 of 50 leads assigned yields 3 rows.
        return entities.asSequence()
            .filter { currentUserId == null || it.assignedTo == currentUserId }
            .take(limit)
            .map { it.toRow(stagesById, usersById) }
            .toList()
    }
}
