/*
 * Shows a lead's contact details inside a card titled "Contact", handing the rows to
 * ContactSectionContent with the same lead, detail and email callback.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
import ke.co.twinfusion.leadpulse.ui.state.LeadRow

internal class ContactSection(
    private val lead: LeadRow,
    private val detail: LeadDetailUi,
    private val onEmail: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(title = "Contact") {
            // SectionCard's content lambda supplies the ColumnScope receiver that Content()
            // requires.
            with(ContactSectionContent(lead, detail, onEmail)) { Content() }
        }
    }
}
