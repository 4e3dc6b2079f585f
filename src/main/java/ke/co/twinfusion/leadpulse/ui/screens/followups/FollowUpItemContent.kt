/*
 * Draws one row of a lazy follow-up list, with the due time in a fixed-width column beside a
 * FollowUpCard. The card's actions either write the row into the shared completing or rescheduling
 * state, forward the lead key to the open-lead callback, or dial the lead phone. This lets
 * whatever observes those two states react to the chosen row.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import android.content.Context

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ke.co.twinfusion.leadpulse.ui.components.ContactActions
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.FollowUpCard
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

private class FollowUpItemContent(
    private val items: List<FollowUpRow>,
    private val onOpenLead: (String) -> Unit,
    private val context: Context,
    private val completing: MutableState<FollowUpRow?>,
    private val rescheduling: MutableState<FollowUpRow?>
) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        // idx comes from the lazy list and must fall within items, or the lookup throws.
        val row = items[idx]
        Row(verticalAlignment = Alignment.Top) {
            // The fixed 48dp width keeps every row's card starting at the same horizontal
            // position, whatever the formatted time's length.
            Text(
                Fmt.time(row.dueAtMillis),
                modifier = Modifier
                    .padding(top = Spacing.medium, end = Spacing.small)
                    .width(48.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FollowUpCard(
                followUp = row,
                onOpenLead = { row.leadKey?.let(onOpenLead) },
                onComplete = { completing.value = row },
                onReschedule = { rescheduling.value = row },
                onCall = { ContactActions.dial(context, row.leadPhone) }
            )
        }
    }
}
