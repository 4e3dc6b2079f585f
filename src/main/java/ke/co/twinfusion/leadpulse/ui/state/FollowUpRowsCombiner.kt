/*
 * Builds follow-up display rows for one lead by pairing each follow-up with a user lookup, serving
 * as the transform that combines follow-ups with users.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

internal class FollowUpRowsCombiner(
  private val lead: LeadEntity?
) : suspend (List<FollowUpEntity>, List<UserEntity>) -> List<FollowUpRow> {
  override suspend fun invoke(
    followUps: List<FollowUpEntity>,
    users: List<UserEntity>
  ): List<FollowUpRow> {
    // Duplicate ids keep the last user.
    val usersById = users.associateBy { it.id }
    return followUps.map { it.toRow(lead, usersById) }
  }
}
