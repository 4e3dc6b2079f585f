/*
 * Forwards a lead's follow-up draft to graph.leads without validating it here.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import ke.co.twinfusion.leadpulse.ui.state.FollowUpDraft
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/** Schedules a follow-up on a lead. */
suspend fun scheduleLeadFollowUp(graph: UiGraph, leadKey: String, draft: FollowUpDraft) {
    // Returns once this call completes.
    graph.leads.scheduleFollowUp(leadKey, draft)
}
