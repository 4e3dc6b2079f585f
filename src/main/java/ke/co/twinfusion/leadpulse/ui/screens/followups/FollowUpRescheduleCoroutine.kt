/*
 * Reschedules a follow-up by passing the row's key, new due time and note to the graph's follow-up
 * store.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

internal suspend fun rescheduleFollowUp(
    graph: UiGraph,
    row: FollowUpRow,
    dueAt: Long,
    note: String
): Unit {
    graph.followUps.reschedule(row.key, dueAt, note)
}
