package ke.co.twinfusion.leadpulse.ui.screens.leads

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/** Moves a lead to a new pipeline stage. */
suspend fun changeLeadStage(
    graph: UiGraph,
    leadKey: String,
    stageId: Long,
    lostReason: String?,
    geo: GeoPoint?,
) {
    // lostReason and geo are forwarded as given, including null; nothing here ties lostReason to
    // the chosen stage.
    graph.leads.changeStage(leadKey, stageId, lostReason, geo)
}
