/*
 * Shows the lead's lost reason as one Text in a column-scoped section body, styled with bodyMedium
 * from the current MaterialTheme typography.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi

internal class OverviewTabLostReasonContent(
    private val detail: LeadDetailUi, // ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // orEmpty turns a null lostReason into an empty string, so the Text still renders.
        val text = detail.lostReason.orEmpty()
        val style = MaterialTheme.typography.bodyMedium
        Text(text, style = style)
    }
}
