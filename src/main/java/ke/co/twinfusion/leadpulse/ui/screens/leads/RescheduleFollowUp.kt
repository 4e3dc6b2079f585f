package ke.co.twinfusion.leadpulse.ui.screens.leads

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/** Reschedules a follow-up to a new date. */
suspend fun rescheduleFollowUp(graph: UiGraph, row: FollowUpRow, dueAt: Long, note: String?) {
    // Only row.key is used; dueAt is passed on without checking that it lies ahead.
    graph.followUps.reschedule(row.key, dueAt, note)
}
