package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.GpsBadge
import ke.co.twinfusion.leadpulse.ui.state.LeadRow

internal class GpsBadgeContent(
    private val lead: LeadRow,
) {
    @Composable
    fun Content() {
        // Shown whatever lead.geo holds; without a fix it reads "No GPS fix".
        GpsBadge(geo = lead.geo)
    }
}
