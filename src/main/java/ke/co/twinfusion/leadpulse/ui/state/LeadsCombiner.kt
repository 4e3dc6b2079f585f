/*
 * Turns leads into filtered, sorted LeadRow values, resolving stage and user ids through maps
 * built once per call so each lead lookup is constant-time.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

internal class LeadsCombiner(
  private val filter: LeadFilter
) : suspend (List<LeadEntity>, List<PipelineStageEntity>, List<UserEntity>, Long?) -> List<LeadRow> {
  override suspend fun invoke(
    leads: List<LeadEntity>,
    stageList: List<PipelineStageEntity>,
    userList: List<UserEntity>,
    currentUserId: Long?
  ): List<LeadRow> {
    val stages = stageList.associateBy { it.id }
    val users = userList.associateBy { it.id }
    // Each lead is mapped and then filtered in turn, and sortedWith buffers only the matches
    // before ordering them by the filter's comparator.
    return leads
      .asSequence()
      .map { it.toRow(stages, users) }
      .filter { it.matches(filter, currentUserId) }
      .sortedWith(filter.sort.comparator())
      .toList()
  }
}
