package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.GpsBadge
import ke.co.twinfusion.leadpulse.ui.state.LeadRow

internal class GpsBadgeContent(
    private val lead: LeadRow,
) {
    @Composable
    fun Content() {
        // Always shown enabled, whatever lead.geo holds.
        GpsBadge(geo = lead.geo, enabled = true)
    }
}
