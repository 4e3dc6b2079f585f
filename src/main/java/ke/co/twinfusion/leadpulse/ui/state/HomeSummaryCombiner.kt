/*
 * Computes the home dashboard counts from leads, follow-ups, the current user id and a precomputed
 * weekly activity count. Week start comes from the injected function, while month and day bounds
 * come from the current clock in zone.
 */
package ke.co.twinfusion.leadpulse.ui.state

import java.time.LocalDate

import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity

internal class HomeSummaryCombiner(
  private val weekStartOf: () -> Long
) : suspend (List<LeadEntity>, List<FollowUpEntity>, Long?, Int) -> HomeSummary {
  override suspend fun invoke(
    all: List<LeadEntity>,
    followUps: List<FollowUpEntity>,
    currentUserId: Long?,
    activitiesThisWeek: Int
  ): HomeSummary {
    // Reading now once makes the overdue check and today's bounds share one instant.
    val now = System.currentTimeMillis()
    val weekStart = weekStartOf()
    val monthStart = LocalDate.now(zone).withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val (todayStart, todayEnd) = todayBounds(now)
    // A null user id counts every lead as mine.
    val mine = if (currentUserId == null) all else all.filter { it.assignedTo == currentUserId }
    // A follow-up due earlier today counts in both dueToday and overdue, and done follow-ups or
    // those with a null dueAt are never counted. Currency falls back to KES when no lead has one.
    return HomeSummary(
      myLeads = mine.size,
      newThisWeek = all.count { (it.createdAt ?: it.localUpdatedAt) >= weekStart },
      capturedThisWeek = all.count { it.formId != null && (it.createdAt ?: it.localUpdatedAt) >= weekStart },
      activitiesThisWeek = activitiesThisWeek,
      dueToday = followUps.count { !it.isDone && it.dueAt?.let { t -> t in todayStart until todayEnd } == true },
      overdue = followUps.count { !it.isDone && it.dueAt?.let { t -> t < now } == true },
      upcoming = followUps.count { !it.isDone && it.dueAt?.let { t -> t >= todayEnd } == true },
      wonThisMonth = all.count { it.status == "won" && (it.closedAt ?: it.updatedAt ?: 0L) >= monthStart },
      pipelineValue = mine
        .filter { it.status != "won" && it.status != "lost" }
        .sumOf { it.value ?: 0.0 },
      currency = all.firstOrNull { it.currency != null }?.currency ?: "KES",
    )
  }
}
