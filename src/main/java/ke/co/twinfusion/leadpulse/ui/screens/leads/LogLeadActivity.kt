package ke.co.twinfusion.leadpulse.ui.screens.leads

import ke.co.twinfusion.leadpulse.ui.state.ActivityDraft
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/** Logs a timeline activity on a lead. */
suspend fun logLeadActivity(graph: UiGraph, leadKey: String, draft: ActivityDraft) {
    // Passes the draft through unchanged; this wrapper adds no validation.
    graph.leads.logActivity(leadKey, draft)
}
