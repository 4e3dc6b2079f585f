package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.runtime.MutableState
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * Grab one GPS fix into [geo], then flip the capturing flag off.
 */
internal suspend fun captureGpsFix(
    graph: UiGraph,
    geo: MutableState<GeoPoint?>,
    capturing: MutableState<Boolean>,
) {
    geo.value = graph.location.currentFix()
    // Cleared only once currentFix returns, so it stays set while the fix is pending.
    capturing.value = false
}
