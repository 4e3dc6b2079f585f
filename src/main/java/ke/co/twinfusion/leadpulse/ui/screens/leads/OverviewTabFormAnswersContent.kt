/*
 * Lists a lead's form answers as one label/value InfoRow per custom field, in list order, for use
 * inside a column-scoped section body.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi

internal class OverviewTabFormAnswersContent(
    private val detail: LeadDetailUi, // ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // An empty customFields list draws no rows at all.
        for (value in detail.customFields) {
            InfoRow(value.label, value.displayValue)
        }
    }
}
