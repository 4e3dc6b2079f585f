/*
 * Builds one lazy-list item: a SectionCard titled "Where it was captured" that shows the lead's
 * LocationSection.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.LeadRow

internal class OverviewTabWhereCapturedSection(
    private val lead: LeadRow,
    private val onOpenMap: () -> Unit,
    private val onNavigate: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        SectionCard(title = "Where it was captured") {
            // The map and navigation callbacks from the caller reach LocationSection unchanged.
            with(LocationSection(lead, onOpenMap, onNavigate)) { Content() }
        }
    }
}
