package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.state.LeadRow

/** The email button beside the lead's address; shown only when there is an address to write to. */
internal class EmailActionContent(
    private val lead: LeadRow,
    private val onEmail: () -> Unit,
) {
    @Composable
    fun Content() {
        if (lead.email.isNullOrBlank()) return
        IconButton(onClick = onEmail) {
            Icon(Icons.Filled.Email, contentDescription = "Email ${lead.displayName}", tint = MaterialTheme.colorScheme.primary)
        }
    }
}
