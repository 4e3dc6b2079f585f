/*
 * Zero-argument callback bound to one lead row; calling it passes that lead's key to onOpenLead.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import ke.co.twinfusion.leadpulse.ui.state.LeadRow

internal class HomeScreenLeadOpener(
    private val onOpenLead: (String) -> Unit,
    private val lead: LeadRow,
) : Function0<Unit> {
    override fun invoke() {
        onOpenLead(lead.key)
    }
}
