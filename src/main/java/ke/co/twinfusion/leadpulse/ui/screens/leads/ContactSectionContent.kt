/*
 * Lays out a lead's contact facts as labelled rows inside a column, pulling identity, ownership
 * and value from LeadRow and job, address and reference from LeadDetailUi. Formatting of source
 * and money goes through Fmt, and the email row carries an action that fires onEmail. Tags, when
 * present, follow as a sideways-scrolling strip of chips.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.components.TagChip
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
import ke.co.twinfusion.leadpulse.ui.state.LeadRow
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

internal class ContactSectionContent(
    private val lead: LeadRow,
    private val detail: LeadDetailUi,
    private val onEmail: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        InfoRow("Phone", lead.phone)
        // The trailing slot puts the email action beside the address, wired to the same lead and
        // onEmail callback.
        InfoRow("Email", lead.email, trailing = { EmailActionContent(lead, onEmail).Content() })
        InfoRow("Company", lead.company)
        InfoRow("Job title", detail.jobTitle)
        // Nulls are dropped before joining, so address null, city "Nairobi", country "Kenya" gives
        // "Nairobi, Kenya"; with all three null the result is "", which ifBlank turns into null.
        // Empty strings are not dropped, so an empty address with city "Nairobi" yields ",
        // Nairobi".
        val address = listOfNotNull(detail.address, detail.city, detail.country).joinToString(", ")
        InfoRow("Address", address.ifBlank { null })
        InfoRow("Reference", detail.reference)
        InfoRow("Source", Fmt.humanise(lead.source))
        InfoRow("Assigned to", lead.assigneeName)
        InfoRow("Value", Fmt.money(lead.value, lead.currency))
        // The spacer and chip row are skipped entirely for an untagged lead, so no gap is left
        // behind.
        if (lead.tags.isNotEmpty()) {
            Spacer(Modifier.height(Spacing.small))
            // Horizontal scrolling keeps a long tag list on one line instead of wrapping; the
            // remembered state holds the offset across recompositions.
            val scroll = rememberScrollState()
            Row(
                modifier = Modifier.horizontalScroll(scroll),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                lead.tags.forEach { TagChip(it) }
            }
        }
    }
}
