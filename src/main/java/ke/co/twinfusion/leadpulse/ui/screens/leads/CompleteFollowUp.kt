/*
 * Hands a follow-up completion to graph.followUps, suspending until that call returns.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/** Completes a follow-up, optionally logging an activity. */
suspend fun completeFollowUp(
    graph: UiGraph, row: FollowUpRow, outcome: String,
    notes: String?, logActivity: Boolean, geo: GeoPoint?,
) {
    // Only row.key leaves the row; its other fields are ignored here.
    graph.followUps.complete(row.key, outcome, notes, logActivity, geo)
}
