/*
 * Builds one lazy-list item: a SectionCard holding the form-answer rows, with the card body's
 * receiver passed on as OverviewTabFormAnswersContent's ColumnScope.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi

internal class OverviewTabFormAnswersSection(
    private val detail: LeadDetailUi, // ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // A null formName falls back to the fixed title "Form answers".
        SectionCard(title = detail.formName ?: "Form answers", subtitle = "Captured through the dynamic form") {
            OverviewTabFormAnswersContent(detail).invoke(this)
        }
    }
}
