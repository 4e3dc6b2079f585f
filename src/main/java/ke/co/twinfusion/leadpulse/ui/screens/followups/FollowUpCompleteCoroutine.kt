/*
 * Completes a follow-up by handing the row's key, outcome, notes, activity-log flag and optional
 * location to the graph's follow-up store, and suspends until that call returns.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

internal suspend fun completeFollowUp(
    graph: UiGraph,
    row: FollowUpRow,
    outcome: String,
    notes: String?,
    logActivity: Boolean,
    geo: GeoPoint?
): Unit {
    graph.followUps.complete(row.key, outcome, notes, logActivity, geo)
}
