/*
 * Builds one lazy-list item: a SectionCard titled "Lost reason" whose body is
 * OverviewTabLostReasonContent for the same lead detail.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi

internal class OverviewTabLostReasonSection(
    private val detail: LeadDetailUi, // ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The card body's receiver is passed on as the content's ColumnScope.
        SectionCard(title = "Lost reason") {
            OverviewTabLostReasonContent(detail).invoke(this)
        }
    }
}
